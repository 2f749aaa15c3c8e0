/*
 * Fetches one booking by pk in the background and tags it with the local driver id. Back on the
 * main thread, it passes the booking to BookingManager.updateBooking together with the updated
 * flag given at construction.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.model.BookingData;

import logging.AppLog;

/**
 * Downloads a booking the server changed and stores it.
 */
class FetchUpdatedBookingTask extends AsyncTask<Void, Void, BookingData> {

    final BookingManager manager;
    final String bookingPk;
    final long driverId;
    /**
     * Passed through unchanged as the second argument of updateBooking.
     */
    final boolean updated;

    FetchUpdatedBookingTask(BookingManager manager, String bookingPk, long driverId,
                          boolean updated) {
        this.manager = manager;
        this.bookingPk = bookingPk;
        this.driverId = driverId;
        this.updated = updated;
    }

    @Override
    protected BookingData doInBackground(Void... params) {
        ApiResponse res = DriverApiHelper.getInstance(manager.app).getBooking(
                DriverStateManager.getInstance(manager.app).getAccessToken(), bookingPk);
        try {
            if (res.getStatus() == 1) {
                // A response without a booking object throws JSONException, which is caught below,
                // so the task yields null.
                BookingData b = new BookingData(res.getData().getJSONObject("booking"));
                b.setDriverLocalId(driverId);
                return b;
            }
        } catch (Exception e) {
            AppLog.warn("[BOOKING MANAGER] Invalid booking received", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(BookingData b) {
        // Null means a failed request or bad data; nothing is stored in that case.
        if (b != null) {
            manager.updateBooking(b, updated);
        }
    }
}
