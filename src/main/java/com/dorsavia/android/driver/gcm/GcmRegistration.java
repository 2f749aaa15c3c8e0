/*
 * Registers the device with Google Cloud Messaging on a background thread and stores the returned
 * id in private preferences. getRegistrationId reads the id back and returns null until a
 * registration has succeeded. The static running flag keeps a second task from starting while one
 * is under way. It is cleared after success or failure, so a later call can retry.
 */
package com.dorsavia.android.driver.gcm;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.dorsavia.android.driver.core.WebnetApplication;

import logging.AppLog;

/**
 * The device's GCM registration id, kept in preferences once registered.
 */
public final class GcmRegistration {

    // The code names no sender id.
    private static final String SENDER_ID = "driver";
    private static final String PREFS_NAME = "gcm_registration";
    private static final String KEY_ID = "registration_id";
    private static volatile boolean running = false;

    public static String getRegistrationId(WebnetApplication app) {
        return app.getSharedPreferences(PREFS_NAME, 0).getString(KEY_ID, null);
    }

    /**
     * Starts the registration in the background unless it is running; returns true (running).
     */
    public static boolean startRegistration(final WebnetApplication app) {
        if (!running) {
            running = true;
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        String id = GoogleCloudMessaging.getInstance(app).register(SENDER_ID);
                        SharedPreferences.Editor editor = app.getSharedPreferences(PREFS_NAME, 0)
                                .edit();
                        editor.putString(KEY_ID, id).commit();
                    } catch (Exception e) {
                        AppLog.warn("[GCM] Registration failed", e);
                    }
                    // Reset after both paths, so a failed attempt does not block later
                    // registrations.
                    running = false;
                    return null;
                }
            }.execute();
        }
        // True whether a task was started or one was already running; it does not report success.
        return true;
    }
}
