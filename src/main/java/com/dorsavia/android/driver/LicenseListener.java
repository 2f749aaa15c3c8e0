package com.dorsavia.android.driver;

import android.content.DialogInterface;

import com.dorsavia.android.driver.core.WebnetApplication;

/**
 * OK button of the licence-expired dialog. The dialog may show again on the next resume, since
 * the licence stays expired.
 */
class LicenseListener implements DialogInterface.OnClickListener {

	final MainActivity mainActivity;

	LicenseListener(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		WebnetApplication.getInstance().setActive(false);
	}
}
