/*
 * Reacts to login state changes: state 2 with a profile starts CoreService with the profile as an
 * extra and starts the app's booking tracker, while state 4 stops the service. Other states, and
 * state 2 without a profile, do nothing.
 */
package com.dorsavia.android.driver.core;

import android.content.Intent;

import com.dorsavia.android.driver.listener.LoginStateListener;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.service.CoreService;

/**
 * Runs the status notification (CoreService) and the location tracking while a driver is logged
 * in.
 */
class LoginServicesListener implements LoginStateListener {

    final WebnetApplication app;

    LoginServicesListener(WebnetApplication app) {
        this.app = app;
    }

    @Override
    public void onLoginStateChanged(DriverProfileData profile, int state) {
        Intent intent = new Intent(app, CoreService.class);
        if (state == 2 && profile != null) {
            intent.putExtra("profile", profile);
            app.startService(intent);
            app.bookingTracker.start();
        } else if (state == 4) {
            app.stopService(intent);
        }
    }
}
