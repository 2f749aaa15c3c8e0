/*
 * Signs the driver out locally and at the server in the background. Then, on the main thread, it
 * marks the profile signed out, moves the manager to state 4 and notifies listeners.
 */
package com.dorsavia.android.driver.state;

import android.os.AsyncTask;

import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * Logs the driver out at the server, then moves the manager from state 3 to 4.
 */
class LogoutAsyncTask extends AsyncTask<Void, Void, Void> {

    final DriverStateManager stateManager;
    final String accessToken;
    private DriverProfileData profile;

    LogoutAsyncTask(DriverStateManager stateManager, String accessToken) {
        this.stateManager = stateManager;
        this.accessToken = accessToken;
        // Taken at construction, so this is the profile that was signed in when logout began, even
        // after the manager's profile is cleared.
        this.profile = stateManager.getProfile();
    }

    @Override
    protected Void doInBackground(Void... params) {
        stateManager.app.logoutDriver(profile);
        DriverApiHelper.getInstance(stateManager.app).logout(accessToken);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The profile flag, the state and the cleared profile all change together under the
        // manager instance's lock.
        synchronized (DriverStateManager.instance) {
            profile.setSignedIn(false);
            profile.save();
            stateManager.mState = 4;
            stateManager.setProfile(null, false);
        }
        stateManager.notifyStateChanged();
    }
}
