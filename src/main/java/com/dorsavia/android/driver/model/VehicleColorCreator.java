package com.dorsavia.android.driver.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The parcel holds only the colour name (see VehicleColor.writeToParcel).
 */
public class VehicleColorCreator implements Parcelable.Creator<VehicleColor> {

    @Override
    public VehicleColor createFromParcel(Parcel in) {
        return new VehicleColor(in.readString());
    }

    @Override
    public VehicleColor[] newArray(int size) {
        return new VehicleColor[size];
    }
}
