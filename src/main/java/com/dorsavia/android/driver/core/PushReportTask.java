/*
 * Logs a custom "push" event through Crashlytics Answers on a background thread, then releases the
 * application's wake lock on the main thread in onPostExecute.
 */
package com.dorsavia.android.driver.core;

import android.os.AsyncTask;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

/**
 * Reports a handled push (channel, type, id, driver) and releases the wake lock taken for it.
 */
class PushReportTask extends AsyncTask<String, Void, Void> {

    final WebnetApplication app;

    PushReportTask(WebnetApplication app) {
        this.app = app;
    }

    @Override
    protected Void doInBackground(String... params) {
        // Expects at least four params in the order channel, type, id, driver.
        Answers.getInstance().logCustom(new CustomEvent("push")
                .putCustomAttribute("channel", params[0])
                .putCustomAttribute("type", params[1])
                .putCustomAttribute("id", params[2])
                .putCustomAttribute("driver", params[3]));
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        app.releaseWakeLock();
    }
}
