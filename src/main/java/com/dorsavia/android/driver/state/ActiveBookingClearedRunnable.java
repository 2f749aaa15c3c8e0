/*
 * Runnable that, when run, calls notifyCurrentPhase on the BookingManager it was built with.
 */
package com.dorsavia.android.driver.state;

class ActiveBookingClearedRunnable implements Runnable {

    final BookingManager manager;

    ActiveBookingClearedRunnable(BookingManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        manager.notifyCurrentPhase();
    }
}
