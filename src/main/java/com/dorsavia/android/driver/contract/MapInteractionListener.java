package com.dorsavia.android.driver.contract;

/**
 * Host of the map fragment.
 */
public interface MapInteractionListener {

    void onMapInteraction();
}
