package com.dorsavia.android.driver;

import android.view.View;

/**
 * Confirm button of the trip details: completes the trip. An edited distance that the server has
 * not confirmed yet is sent first; the update listener completes the trip when it is back.
 */
class ConfirmClickListener implements View.OnClickListener {

	final TripDetailsDialogActivity activity;

	ConfirmClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		if (activity.distanceModNotConfirmed) {
			activity.requestUpdateAfterOverride();
			activity.completeAfterDistanceConfirmed = activity.distDurRequestPending;
		}
		if (!activity.completeAfterDistanceConfirmed) {
			activity.completeBooking();
		}
	}
}
