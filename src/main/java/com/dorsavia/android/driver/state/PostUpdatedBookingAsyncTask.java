/*
 * Uploads a booking's trip details on an AsyncTask. On the UI thread it clears the manager's
 * updatePending flag, then hands the booking back to manager.updateBooking or shows a generic
 * server error.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.toast.ToastTools;

/**
 * Sends the booking's trip details (overrides, extras) to the server.
 */
class PostUpdatedBookingAsyncTask extends AsyncTask<Void, Void, ApiResponse> {

    final BookingManager manager;
    final BookingData booking;
    /**
     * Passed through unchanged to manager.updateBooking, and only when the server reports status
     * 1.
     */
    final boolean updated;

    PostUpdatedBookingAsyncTask(BookingManager manager, BookingData booking, boolean updated) {
        this.manager = manager;
        this.booking = booking;
        this.updated = updated;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {
        return DriverApiHelper.getInstance(manager.app).updateBooking(
                DriverStateManager.getInstance(manager.app).getAccessToken(), booking);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        synchronized (manager) {
            // Cleared under the manager's lock whatever the outcome, so a later update can still
            // be sent after a failure.
            manager.updatePending = false;
        }
        if (result.getStatus() == 1) {
            manager.updateBooking(booking, updated);
        } else {
            ToastTools.showError(R.string.generic_server_error);
        }
    }
}
