package com.dorsavia.android.driver.contract;

/**
 * Host of the map fragment.
 */
public interface DriverStatusListener {

    void onMapInteraction();
}
