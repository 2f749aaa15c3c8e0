/*
 * Thin wrapper over android.util.Log that writes every message under one tag. It has a method per
 * priority, with and without a Throwable, plus log variants that all go to debug.
 */
package logging;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public final class AppLog {

    private static final String TAG = "AppLog";

    /** For callers that log through an instance, as ToastTools does. */
    public static final AppLog logger = new AppLog();

    /**
     * Private, so outside code gets the shared logger field instead of building its own instance.
     */
    private AppLog() {
    }

    // --------------------------------------------------
    // PUBLIC
    // --------------------------------------------------

    public static void debug(String msg) {
        Log.d(TAG, msg);
    }

    public static void debug(String msg, Throwable t) {
        Log.d(TAG, msg, t);
    }

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void info(String msg, Throwable t) {
        Log.i(TAG, msg, t);
    }

    public static void warn(String msg) {
        Log.w(TAG, msg);
    }

    public static void warn(String msg, Throwable t) {
        Log.w(TAG, msg, t);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }

    public static void error(String msg, Throwable t) {
        Log.e(TAG, msg, t);
    }

    /**
     * Same as debug, so these messages are filtered together with the debug ones.
     */
    public static void log(String msg) {
        debug(msg);
    }

    public static void log(String msg, Throwable t) {
        debug(msg, t);
    }

    /** Logs the intent with its extras. */
    public static void log(Intent intent) {
        // Starts from Intent.toString, which shows action and component but not the extra values.
        StringBuilder sb = new StringBuilder(intent.toString());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                // Each extra is appended as key=value, e.g. an intent carrying "profile" ends with
                // " profile=" followed by that object's toString.
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        debug(sb.toString());
    }
}
