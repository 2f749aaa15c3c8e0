package com.dorsavia.android.driver;

import android.content.DialogInterface;

/**
 * Cancel of the price-override confirmation: closes it, the trip details stay open.
 */
class TripDetailsConfirmCancelListener implements DialogInterface.OnClickListener {

	final TripDetailsDialogActivity activity;

	TripDetailsConfirmCancelListener(TripDetailsConfirmRunnable runnable) {
		this.activity = runnable.activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
