/*
 * Forwards to shared helpers: runAsync runs a task on the thread pool through FormatUtils.execute,
 * and logException passes the message and error to AppLog.
 */
package com.cylavik.toast;

import android.os.AsyncTask;

import logging.AppLog;

public final class AsyncUtils {

    // --------------------------------------------------
    // PUBLIC
    // --------------------------------------------------

    public static <P> void runAsync(AsyncTask<P, ?, ?> task, P... params) {
        FormatUtils.execute(task, params);
    }

    public static void logException(Throwable e, String msg) {
        AppLog.error(msg, e);
    }
}
