package com.dorsavia.android.driver;

import android.view.View;

/**
 * OK button of the office-updated dialog on the main screen: a later update may show the dialog
 * again.
 */
class OfficeUpdateListener implements View.OnClickListener {

	final MainActivity mainActivity;

	OfficeUpdateListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(View v) {
		mainActivity.officeDialogShown = false;
	}
}
