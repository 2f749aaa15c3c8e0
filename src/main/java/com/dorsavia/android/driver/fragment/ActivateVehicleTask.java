/*
 * Runs a vehicle activation for VehicleDetailsFragment off the main thread. The UI is locked
 * first, then the server is called in the background with the stored access token. Back on the
 * main thread the UI is unlocked, the local vehicle record is updated and the details view is
 * bound again. A failure of either the server call or the local activateFor step shows an error
 * dialog with the response message appended.
 */
package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.VehicleData;
import com.dorsavia.android.driver.state.DriverStateManager;

public class ActivateVehicleTask extends AsyncTask<Void, Void, ApiResponse> {

    final VehicleDetailsFragment fragment;

    protected VehicleData vehicle;

    public ActivateVehicleTask(VehicleDetailsFragment fragment, VehicleData vehicle) {
        this.fragment = fragment;
        this.vehicle = vehicle;
    }

    /////////////// ASYNC TASK IMPLEMENTATION //////////

    @Override
    protected void onPreExecute() {
        fragment.parentActivity.lockUiDefault();
    }

    @Override
    protected ApiResponse doInBackground(Void... args) {
        return activateInBackground(args);
    }

    @Override
    protected void onPostExecute(ApiResponse resp) {
        onActivationResult(resp);
    }

    /////////////////////////////////////////////////////

    protected ApiResponse activateInBackground(Void... v) {

        // Created up front so an exception still returns a response; the catch stores the
        // exception text as its message and leaves its status at the ApiResponse default.
        ApiResponse resp = new ApiResponse();
        AppLog.info("[VEHICLE DETAILS FRAGMENT] Activating vehicle: " + vehicle.getPk());

        DriverApiHelper api = DriverApiHelper.getInstance(WebnetApplication.getInstance());

        try {

            // activate vehicle
            resp = api.activateVehicle(DriverStateManager.getInstance(fragment.app).getAccessToken(), vehicle.getPk());

        } catch (Exception exception) {
            AppLog.error("[VEHICLE DETAILS FRAGMENT] Activating vehicle failed", exception);
            resp.setMessage(exception.toString());
        }

        return resp;
    }

    protected void onActivationResult(ApiResponse resp) {
        fragment.unlockUi();

        // The && short-circuits, so activateFor runs only when the server status is 1 and a failed
        // request never marks the vehicle active locally.
        boolean success = resp.getStatus() == 1 &&
                vehicle.activateFor(DriverStateManager.getInstance(fragment.app).getDriverId());

        // The dialog and the rebind are skipped when the fragment cannot show dialogs, but
        // unlockUi above has already run in every case.
        if (fragment.isSafeToShowDialog()) {

            if (!success) {
                String msg =
                        fragment.getString(R.string.vehicle_details_error_activation_failed) +
                                "\n\n" +
                                resp.getMessage();

                fragment.showError(msg);
            }

            // refresh UI
            fragment.bindVehicle(fragment.getView());
        }
    }
}
