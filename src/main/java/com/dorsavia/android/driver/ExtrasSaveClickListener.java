package com.dorsavia.android.driver;

import android.view.View;

/**
 * Confirm button of the extras dialog: sends the changed extras with the booking and keeps the UI
 * locked until the update is back. Without changes it just closes.
 */
class ExtrasSaveClickListener implements View.OnClickListener {

	final ExtrasActivity activity;

	ExtrasSaveClickListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (!activity.extrasChanged) {
			activity.finish();
			return;
		}
		activity.booking.setExtras(activity.extras);
		if (activity.bookingManager.postUpdatedBooking(activity.booking, false)) {
			activity.requestPending = true;
			activity.lockUiDefault();
		}
	}
}
