/*
 * Runs on each alarm broadcast and sends one location report. It needs both a signed-in access
 * token and the sticky Location that LocationService posts; if either is missing it logs and
 * returns. The app id and driver status come from the tracker preferences file. The request runs
 * on an AsyncTask so it stays off the broadcast's main thread.
 */
package com.dorsavia.android.driver.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.state.DriverStateManager;

import de.greenrobot.event.EventBus;

import logging.AppLog;

/**
 * Tick of the GPS alarm: sends the driver's last location with the app id and driver status kept
 * in the tracker preferences.
 */
public class GpsTrackerAlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final WebnetApplication app = WebnetApplication.getInstance();
        final String accessToken = DriverStateManager.getInstance(app).getAccessToken();
        // The latest fix posted with postSticky, or null before any fix has arrived.
        final Location location = EventBus.getDefault().getStickyEvent(Location.class);
        if (accessToken == null || location == null) {
            AppLog.info("[GPS TRACKER] No driver or no location, nothing sent");
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.dorsavia.gpstracker.prefs",
                Context.MODE_PRIVATE);
        final String appId = prefs.getString("appID", null);
        // Defaults to status 0 and a null app id when the preferences were never written.
        final int driverStatus = prefs.getInt("driverStatus", 0);
        // Values are read here into final locals, so the background task uses what was current at
        // this tick.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                DriverApiHelper.getInstance(app).sendLocation(accessToken, appId, driverStatus,
                        location.getLatitude(), location.getLongitude());
                return null;
            }
        }.execute();
    }
}
