package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;

import logging.AppLog;

/**
 * Declines an offer that does not fit in the full offer queue.
 */
class AutoDeclineTask extends AsyncTask<BookingData, Void, ApiResponse> {

    final BookingManager manager;

    AutoDeclineTask(BookingManager manager) {
        this.manager = manager;
    }

    @Override
    protected ApiResponse doInBackground(BookingData... params) {
        return DriverApiHelper.getInstance(manager.app).declineBooking(
                DriverStateManager.getInstance(manager.app).getAccessToken(), params[0].getPk(),
                "auto-decline", 0);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        AppLog.info("[BOOKING MANAGER] Auto-decline status: " + result.getStatus());
        // releases the wake lock taken for the booking push
        WebnetApplication.getInstance().releaseWakeLock();
    }
}
