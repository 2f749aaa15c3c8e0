package com.dorsavia.android.driver;

import android.view.View;

/**
 * OK button of the dialog telling that the office removed the permission to edit extras: closes the extras dialog.
 */
class ExtrasPermissionRemovedDialogListener implements View.OnClickListener {

	final ExtrasActivity activity;

	ExtrasPermissionRemovedDialogListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
