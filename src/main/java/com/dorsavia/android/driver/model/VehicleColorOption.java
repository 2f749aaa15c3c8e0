package com.dorsavia.android.driver.model;

/**
 * One entry of VehicleColor's colour table: its index and colour resource.
 */
public class VehicleColorOption {

    protected final VehicleColor owner;
    protected final int index;
    protected final int colorRes;

    public VehicleColorOption(VehicleColor owner, int index, int colorRes) {
        this.owner = owner;
        this.index = index;
        this.colorRes = colorRes;
    }

    public int getColorRes() {
        return colorRes;
    }
}
