/*
 * Hands each received push intent unchanged to the application singleton's onGcmMessage; the
 * receiver parses nothing itself.
 */
package com.dorsavia.android.driver.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dorsavia.android.driver.core.WebnetApplication;

/**
 * Receives the GCM pushes (com.google.android.c2dm.intent.RECEIVE).
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        WebnetApplication.getInstance().onGcmMessage(intent);
    }
}
