/*
 * Holds a phase number and the pk of the booking it refers to, both set once in the constructor
 * and read through getters.
 */
package com.dorsavia.android.driver.event;

/**
 * The phase of the active booking.
 */
public class BookingStatusEvent {

    protected int state;
    protected String bookingPk;

    public BookingStatusEvent(int state, String bookingPk) {
        this.state = state;
        this.bookingPk = bookingPk;
    }

    public int getState() {
        return state;
    }

    public String getBookingPk() {
        return bookingPk;
    }
}
