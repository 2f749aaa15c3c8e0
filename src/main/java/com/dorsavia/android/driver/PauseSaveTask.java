/*
 * Takes the driver profile and the active booking from the main screen's managers when the task is
 * built, then in the background saves the profile and updates the booking, skipping whichever is
 * null.
 */
package com.dorsavia.android.driver;

import android.os.AsyncTask;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * Stores the driver profile and the active booking when the main screen pauses.
 */
class PauseSaveTask extends AsyncTask {

	final DriverProfileData profile;

	final BookingData booking;

	PauseSaveTask(MainActivity mainActivity) {
		// The managers are read here, on the constructing thread, so replacing the profile or
		// active booking afterwards does not change which objects get written.
		this.profile = mainActivity.driverManager.getProfile();
		this.booking = mainActivity.bookingManager.getActiveBooking();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		if (profile != null) {
			profile.save();
		}
		if (booking != null) {
			booking.update();
		}
		return null;
	}
}
