package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.filter.BookingFilters;
import com.dorsavia.android.driver.model.BookingData;

import logging.AppLog;

/**
 * Applies a requested phase. Driver actions (active phases) are sent to the server first; the
 * other phases come from the server or are local steps. Ends by serving the next queued request.
 */
class PhaseChangeTask extends AsyncTask<Void, Void, ApiResponse> {

    final BookingManager manager;
    final String bookingPk;
    final boolean activePhase;
    final String accessToken;
    final int newPhase;
    final Object param;

    PhaseChangeTask(BookingManager manager, String bookingPk, boolean activePhase,
                    String accessToken, int newPhase, Object param) {
        this.manager = manager;
        this.bookingPk = bookingPk;
        this.activePhase = activePhase;
        this.accessToken = accessToken;
        this.newPhase = newPhase;
        this.param = param;
    }

    @Override
    protected ApiResponse doInBackground(Void... params) {
        if (!activePhase) {
            return new ApiResponse(1);
        }
        DriverApiHelper api = DriverApiHelper.getInstance(manager.app);
        if (newPhase == 100) {
            // A price the driver overrode is only stored locally: the completion sends it.
            BookingData b = BookingData.loadByPk(
                    DriverStateManager.getInstance(manager.app).getDriverId(), bookingPk);
            if (b != null && b.hasOverriddenPrice()) {
                ApiResponse result = api.updateBooking(accessToken, b);
                if (result.getStatus() != 1) {
                    return result;
                }
            }
        }
        return api.updateBookingPhase(accessToken, bookingPk, newPhase, param);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        BookingData b = BookingData.loadByPk(
                DriverStateManager.getInstance(manager.app).getDriverId(), bookingPk);
        if (result.getStatus() == 1 && b != null) {
            b.setBookingPhase(newPhase, true);
            BookingData active = manager.activeBooking;
            if (BookingFilters.isActive(newPhase)
                    || (active != null && bookingPk.equals(active.getPk()))) {
                manager.activeBooking = b;
            }
            // the queue copy is what hasActiveBooking reads
            manager.updateQueuedOffer(b);
            // The driver's own change of a booking that is not the active one (a give-back from
            // its details screen) is told with that booking first, then the active phase as always.
            if (activePhase && manager.activeBooking != b) {
                manager.notifyPhaseChanged(newPhase, b);
            }
            manager.notifyCurrentPhase();
        } else {
            AppLog.warn("[BOOKING MANAGER] Phase change failed: " + result.getMessage());
            manager.notifyPhaseError(result.getMessage());
        }
        manager.notifyCurrentPostPhase();
        manager.processNextPhaseRequest();
    }
}
