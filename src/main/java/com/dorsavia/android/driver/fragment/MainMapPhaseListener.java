package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;

/**
 * Puts the active booking and its phase on the map while the booking is under way, and clears it
 * when there is none to drive to. Other phases (45, 110) leave the map as it is.
 */
class MainMapPhaseListener implements BookingListener {

    final MainMapFragment fragment;

    MainMapPhaseListener(MainMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onStateChanged(int phase, BookingData activeBooking) {
        switch (phase) {
            case 20:
            case 30:
            case 40:
            case 50:
            case 55:
                fragment.setBookingWithState(activeBooking, phase);
                break;
            case 0:
            case 10:
            case 15:
            case 60:
            case 70:
            case 75:
            case 80:
            case 81:
            case 100:
                fragment.setBooking(null);
                break;
        }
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
