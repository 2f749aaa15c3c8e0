package com.dorsavia.android.driver;

import android.view.View;

/**
 * OK button of the office-updated dialog on the extras dialog: only closes it, the lists are
 * already reset.
 */
class OfficeUpdatedDialogListener implements View.OnClickListener {

	final ExtrasActivity activity;

	OfficeUpdatedDialogListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
	}
}
