package com.cylavik.toast;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

/**
 * Starts activities at once, so a caller's overridePendingTransition applies to the launch. For
 * a result, the request code also travels as the "request_code" extra.
 */
public final class ActivityLauncher {

    // --------------------------------------------------
    // PUBLIC
    // --------------------------------------------------

    public static void startActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }

    public static void startActivity(Activity activity, Intent intent) {
        activity.startActivity(intent);
    }

    public static void startActivity(Context context, Class<?> cls, Intent intent) {
        context.startActivity(intent.setClass(context, cls));
    }

    public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode,
            Intent intent) {
        intent.setClass(activity, cls);
        intent.putExtra("request_code", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Outside an activity Android needs a new task. */
    public static void start(Application application, Intent intent) {
        application.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
