/*
 * Answers each server ping by handing the API call to FormatUtils.execute, using the access token
 * that is current when the ping is handled.
 */
package com.dorsavia.android.driver.state;

import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.PingData;
import com.cylavik.toast.FormatUtils;

/**
 * Answers the server's pings.
 */
public final class PingManager {

    private static volatile PingManager instance = null;

    WebnetApplication app;

    private PingManager(WebnetApplication app) {
        this.app = app;
    }

    public static PingManager getInstance(WebnetApplication app) {
        if (instance == null) {
            synchronized (PingManager.class) {
                if (instance == null) {
                    instance = new PingManager(app);
                }
            }
        }
        return instance;
    }

    public void handlePing(final PingData ping) {
        // Read here, before the hand-off, so the answer carries the token of the driver signed in
        // when the ping arrived. The answer's response is never examined.
        final String accessToken = DriverStateManager.getInstance(app).getAccessToken();
        FormatUtils.execute(new Runnable() {
            @Override
            public void run() {
                DriverApiHelper.getInstance(app).answerPing(accessToken, ping);
            }
        });
    }
}
