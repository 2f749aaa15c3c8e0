/*
 * On each connectivity broadcast, re-reads the active network from the system service and stores
 * it, with a connected flag, in static fields of WebnetApplication that other code reads; the new
 * flag is logged.
 */
package com.dorsavia.android.driver.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import logging.AppLog;

/**
 * Keeps the application's network state current.
 */
class ConnectivityReceiver extends BroadcastReceiver {

    final WebnetApplication app;

    ConnectivityReceiver(WebnetApplication app) {
        this.app = app;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) app
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null network info means no network at all, which the next line turns into connected =
        // false.
        WebnetApplication.activeNetworkInfo = cm.getActiveNetworkInfo();
        WebnetApplication.connected = WebnetApplication.activeNetworkInfo != null
                && WebnetApplication.activeNetworkInfo.isConnected();
        AppLog.info("[WEBNET APPLICATION] connected: " + WebnetApplication.connected);
    }
}
