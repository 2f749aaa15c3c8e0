/*
 * Runs the accept call for one booking off the main thread, using the signed-in driver's access
 * token and the reason "auto-accept". Back on the main thread, a status of 1 moves the booking to
 * phase 15 and hands it to BookingManager.updateBooking; any other status is only logged.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;

import logging.AppLog;

/**
 * Accepts an auto-accept offer (mode 20) at the server; the booking is then confirmed (15).
 */
class AutoAcceptTask extends AsyncTask<BookingData, Void, ApiResponse> {

    final BookingManager manager;
    protected BookingData booking;

    AutoAcceptTask(BookingManager manager) {
        this.manager = manager;
    }

    @Override
    protected ApiResponse doInBackground(BookingData... params) {
        // Kept in a field because onPostExecute receives only the response and still needs the
        // booking.
        booking = params[0];
        return DriverApiHelper.getInstance(manager.app).acceptBooking(
                DriverStateManager.getInstance(manager.app).getAccessToken(), booking.getPk(),
                "auto-accept", 0);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        if (result.getStatus() == 1) {
            booking.setBookingPhase(15, false);
            manager.updateBooking(booking, false);
        } else {
            AppLog.warn("[BOOKING MANAGER] Auto-accept failed: " + result.getMessage());
        }
        // releases the wake lock taken for the booking push
        WebnetApplication.getInstance().releaseWakeLock();
    }
}
