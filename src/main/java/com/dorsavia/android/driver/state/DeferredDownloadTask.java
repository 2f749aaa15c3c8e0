/*
 * Imports the signed-in driver's active and pending bookings in the background, then on the main
 * thread restores the active booking and announces a refresh.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * Downloads the driver's active and pending bookings, then restores the active one.
 */
class DeferredDownloadTask extends AsyncTask<Void, Void, DriverProfileData> {

    final BookingManager manager;

    DeferredDownloadTask(BookingManager manager) {
        this.manager = manager;
    }

    @Override
    protected DriverProfileData doInBackground(Void... params) {
        DriverProfileData profile = DriverStateManager.getInstance(manager.app).getProfile();
        if (profile != null) {
            manager.importBookings(profile.getAccessToken(), profile, "active,pending", false);
        }
        return profile;
    }

    @Override
    protected void onPostExecute(DriverProfileData profile) {
        // With no profile nothing was imported, so neither the restore nor the refresh
        // notification runs.
        if (profile != null) {
            manager.restoreActiveBooking(profile);
            manager.notifyBookingRefresh();
        }
    }
}
