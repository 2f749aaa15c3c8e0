package com.dorsavia.android.driver;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingUpdateListener;

/**
 * Takes the updated booking after the trip details were sent: the pending update ends, the views
 * are refreshed, and a completion that waited for the distance goes on.
 */
class TripDetailsUpdateListener implements BookingUpdateListener {

	final TripDetailsDialogActivity activity;

	TripDetailsUpdateListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onBookingUpdated(BookingData booking) {
		if (booking == null || !activity.booking.getPk().equals(booking.getPk())) {
			return;
		}
		// The driver's overrides are kept on the updated booking.
		booking.copyFrom(activity.booking);
		activity.booking = booking;
		if (activity.updateRequestPending) {
			activity.updateRequestPending = false;
			activity.updateRequestDone = true;
		}
		activity.distDurRequestPending = false;
		activity.distanceModNotConfirmed = false;
		// The refresh writes the booking's price; a price the driver typed is kept.
		String price = activity.priceInput.getText().toString();
		activity.refreshTripDetails();
		if (activity.priceOverridden) {
			activity.priceInput.setText(price);
		}
		if (!activity.completeRequestPending) {
			activity.unlockUi();
		}
		if (activity.completeAfterDistanceConfirmed) {
			activity.completeAfterDistanceConfirmed = false;
			activity.completeBooking();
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
