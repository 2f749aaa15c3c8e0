/*
 * Sends the cash payment change for one booking in the background and applies the result on the
 * main thread. On status 1 the local booking's method becomes CASH and the booking is passed to
 * BookingManager.updateBooking; otherwise a generic server error toast is shown.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.PAYMENT_METHOD;
import com.cylavik.toast.ToastTools;

/**
 * Switches the booking's payment to cash at the server.
 */
class ChangeBookingToCashTask extends AsyncTask<Void, Void, ApiResponse> {

    final BookingManager manager;
    final BookingData booking;

    ChangeBookingToCashTask(BookingManager manager, BookingData booking) {
        this.manager = manager;
        this.booking = booking;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {
        return DriverApiHelper.getInstance(manager.app).changePaymentToCash(
                DriverStateManager.getInstance(manager.app).getAccessToken(), booking.getPk());
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        // The manager's pending flag is cleared under its lock before the result is checked, so it
        // is reset on success and on failure alike.
        synchronized (manager) {
            manager.cashChangePending = false;
        }
        if (result.getStatus() == 1) {
            booking.setPaymentMethod(PAYMENT_METHOD.CASH);
            manager.updateBooking(booking, false);
        } else {
            ToastTools.showError(R.string.generic_server_error);
        }
    }
}
