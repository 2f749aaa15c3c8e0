package com.dorsavia.android.driver;

import android.content.DialogInterface;

/**
 * Cancel button of the GPS-disabled dialog on the accounts screen: closes the dialog, the driver
 * stays on the profile list.
 */
class GpsCancelClickListener implements DialogInterface.OnClickListener {

	final AccountsActivity activity;

	GpsCancelClickListener(AccountsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
