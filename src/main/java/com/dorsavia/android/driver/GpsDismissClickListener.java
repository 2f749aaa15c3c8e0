package com.dorsavia.android.driver;

import android.content.DialogInterface;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ActivityLauncher;

/**
 * Second button of the GPS-disabled dialog on the main screen: OK during a booking, otherwise
 * Logout, which signs the driver out and opens the accounts screen.
 */
class GpsDismissClickListener implements DialogInterface.OnClickListener {

	final MainActivity mainActivity;

	final boolean inBooking;

	GpsDismissClickListener(GpsDisabledRunnable runnable, boolean inBooking) {
		this.mainActivity = runnable.mainActivity;
		this.inBooking = inBooking;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
		if (!inBooking && DriverStateManager.getInstance(WebnetApplication.getInstance()).logout()) {
			ActivityLauncher.startActivity(mainActivity, AccountsActivity.class);
			mainActivity.finish();
		}
	}
}
