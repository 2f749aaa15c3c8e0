package com.dorsavia.android.driver;

import android.content.DialogInterface;

/**
 * OK of the price-override confirmation: completes the trip (phase 100) and keeps the UI locked
 * until the new phase arrives.
 */
class TripDetailsConfirmOkListener implements DialogInterface.OnClickListener {

	final TripDetailsDialogActivity activity;

	TripDetailsConfirmOkListener(TripDetailsConfirmRunnable runnable) {
		this.activity = runnable.activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.bookingManager.requestPhaseChange(activity.booking, 100, null);
		activity.completeRequestPending = true;
		activity.lockUiDefault();
	}
}
