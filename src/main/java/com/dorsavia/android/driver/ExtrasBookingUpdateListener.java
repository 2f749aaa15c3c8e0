package com.dorsavia.android.driver;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingUpdateListener;

/**
 * Ends the save of the extras: when the booking comes back updated, the UI is unlocked and the
 * dialog closes.
 */
class ExtrasBookingUpdateListener implements BookingUpdateListener {

	final ExtrasActivity activity;

	ExtrasBookingUpdateListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBookingUpdated(BookingData booking) {
		if (activity.requestPending && booking != null && booking.getPk().equals(activity.booking.getPk())) {
			activity.requestPending = false;
			activity.unlockUi();
			activity.finish();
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
