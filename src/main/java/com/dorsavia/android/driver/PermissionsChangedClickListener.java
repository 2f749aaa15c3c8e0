package com.dorsavia.android.driver;

import android.view.View;

/**
 * OK button of the dialog telling that the office withdrew override permissions: only closes it,
 * the fields are already refreshed.
 */
class PermissionsChangedClickListener implements View.OnClickListener {

	final TripDetailsDialogActivity activity;

	PermissionsChangedClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
	}
}
