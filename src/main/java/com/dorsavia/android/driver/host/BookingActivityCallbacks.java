package com.dorsavia.android.driver.host;

/**
 * Host of the booking panel fragments.
 */
public interface BookingActivityCallbacks {

    void showBookingManager();

    void hideBookingManager();
}
