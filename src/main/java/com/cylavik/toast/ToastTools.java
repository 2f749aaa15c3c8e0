/*
 * Shows toasts with a custom layout: the success helpers show a short toast with the ok layout,
 * the error helpers a long one with the error layout, and resource IDs are turned into text before
 * reaching show.
 */
package com.cylavik.toast;

import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import logging.AppLog;

public final class ToastTools {

    // --------------------------------------------------
    // PUBLIC
    // --------------------------------------------------

    public static void showOk(int stringResId) {
        Resources resources = WebnetApplication.getInstance().getResources();
        showOk(resources.getString(stringResId));
    }

    public static void showOk(String text) {
        show(text, Toast.LENGTH_SHORT, R.layout.toast_ok);
    }

    public static void showError(int stringResId) {
        Resources resources = WebnetApplication.getInstance().getResources();
        showError(resources.getString(stringResId));
    }

    public static void showError(String text) {
        show(text, Toast.LENGTH_LONG, R.layout.toast_error);
    }

    public static void show(String text, int length, int layoutResId) {
        WebnetApplication application = WebnetApplication.getInstance();
        LayoutInflater inflater = LayoutInflater.from(application);
        // With a null parent, the inflated root gets no layout params from a container; the whole
        // view becomes the toast's content.
        View layout = inflater.inflate(layoutResId, null);
        TextView textView = (TextView) layout.findViewById(R.id.toast_body);
        // A layout without a toast_body view is still shown, just without the text, and the miss
        // is only logged.
        if(textView != null) {
            textView.setText(text);
        }
        else {
            AppLog.logger.error("[TOAST TOOLS] Failed to find toast_body!");
        }
        Toast toast = new Toast(application);
        toast.setDuration(length);
        toast.setView(layout);
        toast.show();
    }
}
