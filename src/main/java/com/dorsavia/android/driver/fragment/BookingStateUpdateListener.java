package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingUpdateListener;

/**
 * Keeps the managing fragment's copy of the active booking current when it is updated.
 */
class BookingStateUpdateListener implements BookingUpdateListener {

    final BookingActiveManagingFragment fragment;

    BookingStateUpdateListener(BookingActiveManagingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onBookingUpdated(BookingData booking) {
        if (booking != null && fragment.booking != null && booking.getPk().equals(fragment.booking.getPk())) {
            fragment.booking = booking;
        }
    }

    // Not handled in this class
    @Override
    public void onBookingInserted(BookingData booking) {
    }

    // Not handled in this class
    @Override
    public void onBookingCompleted(BookingData booking) {
    }

    // Not handled in this class
    @Override
    public void onBookingsDeleted() {
    }

    // Not handled in this class
    @Override
    public void onBookingsRefreshed() {
    }
}
