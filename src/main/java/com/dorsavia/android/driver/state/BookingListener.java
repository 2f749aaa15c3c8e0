package com.dorsavia.android.driver.state;

import com.dorsavia.android.driver.model.BookingData;

/**
 * Phase listener of BookingManager. Loading started/finished bracket each phase request.
 */
public interface BookingListener {

    void onStateChanged(int phase, BookingData activeBooking);

    void onStateChangeFailed(BookingData activeBooking, String message);

    void onLoadingStarted(int phase);

    void onLoadingFinished(int phase);
}
