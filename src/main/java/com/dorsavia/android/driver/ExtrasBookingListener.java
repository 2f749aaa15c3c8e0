package com.dorsavia.android.driver;

import logging.AppLog;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;

/**
 * Phase listener of the extras dialog: it closes when its booking is no longer the active one or
 * its extras can no longer be edited, and locks the UI while a phase request runs.
 */
class ExtrasBookingListener implements BookingListener {

	final ExtrasActivity activity;

	ExtrasBookingListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onStateChanged(int phase, BookingData activeBooking) {
		if (activeBooking == null || !activeBooking.getPk().equals(activity.booking.getPk())
				|| !activeBooking.canEditExtras()) {
			AppLog.info("[EXTRAS ACTIVITY] closing, booking no longer editable, phase = " + phase);
			activity.finish();
		}
	}

	@Override
	public void onStateChangeFailed(BookingData activeBooking, String message) {
		AppLog.info("[EXTRAS ACTIVITY] state change failed, message = " + message);
	}

	@Override
	public void onLoadingStarted(int phase) {
		activity.lockUiDefault();
	}

	@Override
	public void onLoadingFinished(int phase) {
		activity.unlockUi();
	}
}
