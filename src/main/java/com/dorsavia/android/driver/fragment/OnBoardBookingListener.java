package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;

/**
 * Shows each new phase of the active booking on the passenger-on-board screen (the drop button
 * follows phase 45).
 */
class OnBoardBookingListener implements BookingListener {

	final BookingActivePassengerOnBoardFragment fragment;

	OnBoardBookingListener(BookingActivePassengerOnBoardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onStateChanged(int phase, BookingData activeBooking) {
		if (activeBooking != null) {
			fragment.booking = activeBooking;
			fragment.refreshViews();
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
