/*
 * Forwards every booking store event to the list fragment's refreshList. An insert, completion,
 * update, bulk delete or refresh each reloads the whole list, and the booking argument is never
 * inspected.
 */
package com.dorsavia.android.driver.fragment.base;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingUpdateListener;

/**
 * Reloads the booking list whenever the stored bookings change.
 */
class BookingListActionListener implements BookingUpdateListener {

    final BookingListBaseFragment fragment;

    BookingListActionListener(BookingListBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBookingInserted(BookingData booking) {
        // There is no check against the changed booking, so even an unrelated change reloads the
        // list.
        fragment.refreshList();
    }

    @Override
    public void onBookingCompleted(BookingData booking) {
        fragment.refreshList();
    }

    @Override
    public void onBookingUpdated(BookingData booking) {
        fragment.refreshList();
    }

    @Override
    public void onBookingsDeleted() {
        fragment.refreshList();
    }

    @Override
    public void onBookingsRefreshed() {
        fragment.refreshList();
    }
}
