package com.dorsavia.android.driver;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.cylavik.toast.ActivityLauncher;

/**
 * Used to launch the main activity once all launch prerequisites are met, or
 * to report the registration failure after the deadline has passed.
 */
class SplashLaunchRunnable implements Runnable {

	final SplashActivity activity;

	SplashLaunchRunnable(SplashActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		// Any pending copy of this runnable is removed first, so at most one check stays queued.
		activity.handler.removeCallbacks(this);
		// Once past the deadline, the error dialog is shown even if the prerequisites have since
		// been met.
		if (System.currentTimeMillis() > activity.deadline) {
			activity
					.showErrorDialog(R.string.system_gcm_registration_failed);
		} else {
			if (activity.isReadyToProceed()) {
				AppLog.debug("[SPLASH ACTIVITY] All launch prerequisites are met. Launching app.");
				ActivityLauncher.startActivity(activity, MainActivity.class);
				activity.finish();
			} else {
				// check again in 250 milliseconds
				activity.handler.postDelayed(this, 250);
			}
		}
	}

}
