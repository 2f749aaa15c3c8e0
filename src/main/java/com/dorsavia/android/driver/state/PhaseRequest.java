/*
 * Holds one queued phase change: the manager that queued it, the booking, the target phase code
 * and an extra parameter sent with it, all fixed at construction.
 */
package com.dorsavia.android.driver.state;

import com.dorsavia.android.driver.model.BookingData;

/**
 * A phase change waiting for the one in progress.
 */
class PhaseRequest {

    final BookingManager manager;
    final BookingData booking;
    final int phase;
    final Object param;

    PhaseRequest(BookingManager manager, BookingData booking, int phase, Object param) {
        this.manager = manager;
        this.booking = booking;
        this.phase = phase;
        this.param = param;
    }
}
