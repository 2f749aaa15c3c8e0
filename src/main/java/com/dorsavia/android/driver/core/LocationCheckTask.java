/*
 * Peeks at the sticky Location on the default EventBus without removing it, and logs a warning if
 * none has been posted yet or the last location otherwise.
 */
package com.dorsavia.android.driver.core;

import android.location.Location;

import de.greenrobot.event.EventBus;

import logging.AppLog;

/**
 * Logs whether a location has arrived since the start.
 */
class LocationCheckTask implements Runnable {

    final WebnetApplication app;

    LocationCheckTask(WebnetApplication app) {
        this.app = app;
    }

    @Override
    public void run() {
        Location location = EventBus.getDefault().getStickyEvent(Location.class);
        if (location == null) {
            AppLog.warn("[WEBNET APPLICATION] No location received yet");
        } else {
            AppLog.info("[WEBNET APPLICATION] Last location: " + location);
        }
    }
}
