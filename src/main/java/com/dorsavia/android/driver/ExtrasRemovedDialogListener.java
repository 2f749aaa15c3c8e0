package com.dorsavia.android.driver;

import android.view.View;

/**
 * OK button of the dialog telling that the office removed all extras: closes the extras dialog.
 */
class ExtrasRemovedDialogListener implements View.OnClickListener {

	final ExtrasActivity activity;

	ExtrasRemovedDialogListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
