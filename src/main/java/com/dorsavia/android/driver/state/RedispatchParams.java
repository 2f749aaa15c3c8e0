package com.dorsavia.android.driver.state;

/**
 * Offer parameters of a booking push: mode 10 timeout-decline, 0 timeout-accept, 20 auto-accept.
 */
class RedispatchParams {

    final BookingManager manager;
    String bookingPk;
    boolean hasInfo = false;
    int mode = 10;
    int timeout = 20;

    RedispatchParams(BookingManager manager) {
        this.manager = manager;
    }
}
