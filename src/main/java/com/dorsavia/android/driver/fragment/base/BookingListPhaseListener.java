package com.dorsavia.android.driver.fragment.base;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;

/**
 * Passes each phase change of the active booking to the list, whose row highlight follows it.
 */
class BookingListPhaseListener implements BookingListener {

    final BookingListBaseFragment fragment;

    BookingListPhaseListener(BookingListBaseFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStateChanged(int phase, BookingData activeBooking) {
        fragment.onBookingSelected(activeBooking);
    }

    // Not handled in this class
    @Override
    public void onStateChangeFailed(BookingData activeBooking, String message) {
    }

    // Not handled in this class
    @Override
    public void onLoadingStarted(int phase) {
    }

    // Not handled in this class
    @Override
    public void onLoadingFinished(int phase) {
    }
}
