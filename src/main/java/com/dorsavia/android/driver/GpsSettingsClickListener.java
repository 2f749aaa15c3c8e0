/*
 * Opens the system location settings from the GPS-disabled dialog, for either the accounts screen
 * or the main screen reached through the runnable.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Settings button of the GPS-disabled dialog: opens the system location settings.
 */
class GpsSettingsClickListener implements DialogInterface.OnClickListener {

	/**
	 * Kept as a plain Activity so that both constructors can share one click handler.
	 */
	final Activity activity;

	GpsSettingsClickListener(AccountsActivity activity) {
		this.activity = activity;
	}

	GpsSettingsClickListener(GpsDisabledRunnable runnable) {
		this.activity = runnable.mainActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
	}
}
