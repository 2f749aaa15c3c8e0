/*
 * Sends a driver status code to the server on an AsyncTask. Then, on the UI thread, it stores the
 * code in the profile, restarts CoreService with the updated profile and tells the state listeners
 * whether the change worked. The code to send is the single execute argument.
 */
package com.dorsavia.android.driver.state;

import android.content.Intent;
import android.os.AsyncTask;

import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.service.CoreService;

/**
 * Sends the driver status (1 available, 2 on a break, 3 end of shift, 4 flag down) to the server
 * and keeps it in the profile and the status notification.
 */
class RequestModeChangeTask extends AsyncTask<Integer, Void, ApiResponse> {

    final DriverStateManager stateManager;
    /**
     * Set in doInBackground and read in onPostExecute; AsyncTask runs the two in that order, so
     * the value is seen there.
     */
    private int requestMode;

    RequestModeChangeTask(DriverStateManager stateManager) {
        this.stateManager = stateManager;
    }

    @Override
    protected ApiResponse doInBackground(Integer... params) {
        // Only the first argument is used; a null Integer would fail on unboxing.
        requestMode = params[0];
        return DriverApiHelper.getInstance(stateManager.app).setDriverStatus(
                stateManager.getAccessToken(), requestMode);
    }

    @Override
    protected void onPostExecute(ApiResponse result) {
        boolean success = result.getStatus() == 1;
        DriverProfileData profile = stateManager.getProfile();
        // Without a profile nothing is stored or restarted, but the listeners are still told of
        // the success.
        if (success && profile != null) {
            profile.setStatus(requestMode);
            profile.save();
            // The updated profile goes to the service as an extra; if the service is already
            // running, Android delivers the intent to it.
            Intent intent = new Intent(stateManager.app, CoreService.class);
            intent.putExtra("profile", profile);
            stateManager.app.startService(intent);
        }
        // Called on both success and failure, so listeners must check the flag rather than assume
        // the status changed.
        stateManager.notifyStateListeners(success);
    }
}
