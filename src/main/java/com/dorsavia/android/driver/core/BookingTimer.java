package com.dorsavia.android.driver.core;

import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;

/**
 * The waiting timer of the active booking (0 not started, 1 running, 2 paused; elapsed in ms),
 * which also clears the app's notifications.
 */
public class BookingTimer {

    protected final WebnetApplication app;
    protected int state = 0;
    protected long elapsed = 0;
    protected long startedAt = 0;

    public BookingTimer(WebnetApplication app) {
        this.app = app;
    }

    public synchronized int getState() {
        return state;
    }

    public synchronized Long getElapsedTime() {
        return state == 1 ? elapsed + SystemClock.elapsedRealtime() - startedAt : elapsed;
    }

    public synchronized void initialize() {
        state = 0;
        elapsed = 0;
    }

    public synchronized void resume() {
        if (state != 1) {
            startedAt = SystemClock.elapsedRealtime();
            state = 1;
        }
    }

    public synchronized void pause() {
        if (state == 1) {
            elapsed = getElapsedTime();
            state = 2;
        }
    }

    /**
     * Keeps the elapsed time for reading; the next initialize resets it.
     */
    public synchronized void stop() {
        elapsed = getElapsedTime();
        state = 0;
    }

    public void clearNotifications() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    public void cancelAll() {
        initialize();
        clearNotifications();
    }
}
