/*
 * Starts and stops LocationService with explicit intents through the application held by this
 * singleton.
 */
package com.dorsavia.android.driver.tracking;

import android.content.Intent;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.service.LocationService;

/**
 * Runs the location updates (LocationService) for the signed-in driver.
 */
public final class BookingTracker {

    private static volatile BookingTracker instance = null;

    final WebnetApplication app;

    private BookingTracker(WebnetApplication app) {
        this.app = app;
    }

    public static BookingTracker getInstance(WebnetApplication app) {
        if (instance == null) {
            synchronized (BookingTracker.class) {
                if (instance == null) {
                    instance = new BookingTracker(app);
                }
            }
        }
        return instance;
    }

    /**
     * Calling start while the service runs does not create a second one; Android delivers the
     * intent to the running service.
     */
    public void start() {
        app.startService(new Intent(app, LocationService.class));
    }

    /**
     * stopService ends the service however many start calls came before.
     */
    public void stop() {
        app.stopService(new Intent(app, LocationService.class));
    }
}
