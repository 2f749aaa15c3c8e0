/*
 * Fetches the driver's settings with the current profile's access token and copies the tracking
 * engine, measure, frequency and idle frequency into that profile before saving it. The call is
 * made directly inside run, so it blocks whichever thread runs it.
 */
package com.dorsavia.android.driver.state;

import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.toast.JsonUtils;

import logging.AppLog;

import org.json.JSONObject;

/**
 * "update-driver-settings" push: reloads the signed-in driver's settings from the server.
 */
class DriverCommandRunnable implements Runnable {

    final DriverStateManager stateManager;

    DriverCommandRunnable(DriverStateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    public void run() {
        DriverProfileData profile = stateManager.getProfile();
        // No signed-in profile means there is nothing to update.
        if (profile == null) {
            return;
        }
        ApiResponse result = DriverApiHelper.getInstance(stateManager.app).getDriverSettings(
                profile.getAccessToken());
        // On any status other than 1, the stored profile is left unchanged and only a warning is
        // logged.
        if (result.getStatus() == 1) {
            JSONObject settings = JsonUtils.getJSONObject(result.getData(), "tracking");
            profile.setTrackingEngine(JsonUtils.getString(settings, "engine"));
            profile.setTrackingMeasure(JsonUtils.getString(settings, "measure"));
            // A missing frequency falls back to 10, and a missing idle frequency falls back to 0.
            profile.setTrackingFrequency(JsonUtils.getInteger(settings, "frequency", 10).intValue());
            profile.setTrackingIdleFrequency(
                    JsonUtils.getInteger(settings, "frequency_idle", 0).intValue());
            profile.save();
        } else {
            AppLog.warn("[DRIVER STATE MANAGER] Driver settings update failed: "
                    + result.getMessage());
        }
    }
}
