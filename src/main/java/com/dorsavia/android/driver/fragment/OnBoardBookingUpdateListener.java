package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.BookingUpdateListener;

/**
 * Takes the updated active booking. When it answers the completion posted by the fragment, the
 * wait ends: the UI is unlocked and the payment summary (phase 50) is requested.
 */
class OnBoardBookingUpdateListener implements BookingUpdateListener {

	final BookingActivePassengerOnBoardFragment fragment;

	OnBoardBookingUpdateListener(BookingActivePassengerOnBoardFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onBookingUpdated(BookingData booking) {
		if (booking == null || fragment.booking == null || !booking.getPk().equals(fragment.booking.getPk())) {
			return;
		}
		fragment.booking = booking;
		if (fragment.updatePending) {
			fragment.updatePending = false;
			fragment.unlockUi();
			BookingManager.getInstance(fragment.app).requestPhaseChange(booking, 50, null);
		}
		fragment.refreshViews();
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
