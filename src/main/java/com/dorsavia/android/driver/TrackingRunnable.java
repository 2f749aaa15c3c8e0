package com.dorsavia.android.driver;

/**
 * Turns map tracking back on, 30 s after the driver moved the map by hand.
 */
class TrackingRunnable implements Runnable {

	final MainActivity mainActivity;

	TrackingRunnable(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void run() {
		mainActivity.enableMapTracking();
	}
}
