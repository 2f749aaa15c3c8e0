/*
 * Fetches the booking named by a booking push on an AsyncTask and stamps it with the local driver
 * id. When the push carried offer details, it also sets their mode and timeout. The booking then
 * goes to BookingManager.queueOffer on the UI thread. Any failure yields null and ends with the
 * application's wake lock being released.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;

import logging.AppLog;

/**
 * Downloads the booking of a booking push and queues it as an offer.
 */
class RedispatchTask extends AsyncTask<RedispatchParams, Void, BookingData> {

    final BookingManager manager;
    /**
     * Local database id of the driver, stored on the booking so that it belongs to this account.
     */
    final long localDriverId;

    RedispatchTask(BookingManager manager, long localDriverId) {
        this.manager = manager;
        this.localDriverId = localDriverId;
    }

    @Override
    protected BookingData doInBackground(RedispatchParams... params) {
        // Only the first parameter object is read; any extra ones are ignored.
        RedispatchParams r = params[0];
        ApiResponse res = DriverApiHelper.getInstance(manager.app).getBooking(
                DriverStateManager.getInstance(manager.app).getAccessToken(), r.bookingPk);
        try {
            if (res.getStatus() == 1) {
                BookingData b = new BookingData(res.getData().getJSONObject("booking"));
                b.setDriverLocalId(localDriverId);
                // Without push details the booking keeps the mode and timeout parsed from the
                // server JSON. With hasInfo set, the params' values replace them, e.g. mode 20
                // with timeout 20 for an auto-accept offer.
                if (r.hasInfo) {
                    b.setBookingMode(r.mode);
                    b.setTimeoutSeconds(r.timeout);
                }
                return b;
            }
        } catch (Exception e) {
            AppLog.warn("[BOOKING MANAGER] Invalid booking received", e);
        }
        // Reached on a non-1 status and after a parse error alike, so the caller cannot tell the
        // two apart.
        return null;
    }

    @Override
    protected void onPostExecute(BookingData b) {
        // The wake lock is released here only when no offer could be built; on success it is left
        // held.
        if (b != null) {
            manager.queueOffer(b);
        } else {
            WebnetApplication.getInstance().releaseWakeLock();
        }
    }
}
