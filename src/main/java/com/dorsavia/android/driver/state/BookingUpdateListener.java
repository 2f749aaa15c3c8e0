/*
 * Callbacks for one booking inserted, completed or updated, and for the whole list deleted or
 * refreshed.
 */
package com.dorsavia.android.driver.state;

import com.dorsavia.android.driver.model.BookingData;

/**
 * Booking actions of BookingManager.
 */
public interface BookingUpdateListener {

    void onBookingInserted(BookingData booking);

    void onBookingCompleted(BookingData booking);

    void onBookingUpdated(BookingData booking);

    void onBookingsDeleted();

    void onBookingsRefreshed();
}
