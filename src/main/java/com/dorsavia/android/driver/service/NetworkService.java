package com.dorsavia.android.driver.service;

import android.app.IntentService;
import android.content.Intent;

import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;

/**
 * Reports a push status to the server (started by WebnetApplication.sendPushStatus), then
 * releases the wake-lock count taken for it.
 */
public class NetworkService extends IntentService {

    public NetworkService() {
        super("NetworkService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        WebnetApplication app = (WebnetApplication) getApplication();
        try {
            DriverApiHelper.getInstance(app).acknowledgePush(intent.getStringExtra("access_token"),
                    intent.getStringExtra("type"), intent.getStringExtra("pk"),
                    intent.getStringExtra("status"), intent.getStringExtra("channel"));
        } finally {
            app.releaseWakeLock();
        }
    }
}
