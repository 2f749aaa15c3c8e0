/*
 * Keeps one shared instance. Each handled message is stamped with the current driver id before it
 * is saved, so it belongs to whichever driver is signed in when it arrives.
 */
package com.dorsavia.android.driver.state;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.MessageData;

/**
 * Stores the messages pushed to the driver and plays the new-message sound.
 */
public final class MessageManager {

    private static volatile MessageManager instance = null;

    WebnetApplication app;

    private MessageManager(WebnetApplication app) {
        this.app = app;
    }

    /**
     * Double-checked locking on a volatile field creates a single instance; later calls return it
     * and ignore their app argument.
     */
    public static MessageManager getInstance(WebnetApplication app) {
        if (instance == null) {
            synchronized (MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(app);
                }
            }
        }
        return instance;
    }

    public void handleMessage(MessageData message) {
        message.setDriverId(DriverStateManager.getInstance(app).getDriverId());
        message.save();
        WebnetApplication.playSound(10);
    }
}
