package com.dorsavia.android.driver;

import android.view.View;

/**
 * OK button of the office-updated dialog on the booking details: only closes it, the views are
 * already refreshed.
 */
class OfficeUpdateDialogListener implements View.OnClickListener {

	final BookingDetailsActivity activity;

	OfficeUpdateDialogListener(BookingDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
	}
}
