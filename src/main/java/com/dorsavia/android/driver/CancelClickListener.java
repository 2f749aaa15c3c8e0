package com.dorsavia.android.driver;

import android.view.View;

/**
 * Cancel button of the trip details: closes the dialog.
 */
class CancelClickListener implements View.OnClickListener {

	final TripDetailsDialogActivity activity;

	CancelClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
