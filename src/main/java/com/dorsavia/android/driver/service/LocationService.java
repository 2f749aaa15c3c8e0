/*
 * Keeps a running source of device location for the rest of the app. On create it subscribes to
 * the GPS and network providers and publishes their last known fixes at once. Each later fix is
 * posted to the default EventBus as a sticky event, so readers such as the GPS alarm receiver can
 * fetch the newest Location at any time. While alive, the service registers itself in
 * WebnetApplication.locationService, and it clears that on destroy.
 */
package com.dorsavia.android.driver.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.dorsavia.android.driver.core.WebnetApplication;

import de.greenrobot.event.EventBus;

import logging.AppLog;

/**
 * Receives the device location and posts each fix as a sticky android.location.Location event.
 */
public class LocationService extends Service implements LocationListener {

    protected LocationManager locationManager;

    @Override
    public void onCreate() {
        super.onCreate();
        WebnetApplication.locationService = this;
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (int i = 0; i < providers.length; i++) {
            try {
                // Updates come at most every 5000 ms with no minimum distance. A provider that is
                // absent or refused throws; the exception is logged and the loop goes on to the
                // next provider.
                locationManager.requestLocationUpdates(providers[i], 5000, 0, this);
                // Posting the cached fix gives subscribers a sticky value before the first new
                // update arrives. When both providers have one, the network fix is posted second
                // and is the one kept.
                Location last = locationManager.getLastKnownLocation(providers[i]);
                if (last != null) {
                    onLocationChanged(last);
                }
            } catch (Exception e) {
                AppLog.warn("[LOCATION SERVICE] Provider not available: " + providers[i], e);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        locationManager.removeUpdates(this);
        WebnetApplication.locationService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onLocationChanged(Location location) {
        EventBus.getDefault().postSticky(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
