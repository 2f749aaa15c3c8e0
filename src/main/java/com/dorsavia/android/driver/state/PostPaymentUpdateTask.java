/*
 * Uploads a booking's payment state on an AsyncTask. Back on the UI thread it clears the manager's
 * pending-payment flag, then either passes the booking to manager.updateBooking with false or
 * shows a generic server error.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.model.BookingData;
import com.cylavik.toast.ToastTools;

/**
 * Sends the booking's payment state to the server.
 */
class PostPaymentUpdateTask extends AsyncTask<Void, Void, ApiResponse> {

    final BookingManager manager;
    final BookingData booking;

    PostPaymentUpdateTask(BookingManager manager, BookingData booking) {
        this.manager = manager;
        this.booking = booking;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {
        return DriverApiHelper.getInstance(manager.app).updatePayment(
                DriverStateManager.getInstance(manager.app).getAccessToken(), booking);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        // The flag is guarded by the manager's monitor and is cleared on success and failure
        // alike, so a failed upload never blocks the next one.
        synchronized (manager) {
            manager.paymentUpdatePending = false;
        }
        if (result.getStatus() == 1) {
            manager.updateBooking(booking, false);
        } else {
            ToastTools.showError(R.string.generic_server_error);
        }
    }
}
