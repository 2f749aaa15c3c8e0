/*
 * Wraps one Location; the field is protected and has no getter.
 */
package com.dorsavia.android.driver.event;

import android.location.Location;

public class LocationEvent {

    protected Location location;

    public LocationEvent(Location location) {
        this.location = location;
    }
}
