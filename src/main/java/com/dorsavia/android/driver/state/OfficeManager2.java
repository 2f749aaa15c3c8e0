package com.dorsavia.android.driver.state;

import com.dorsavia.android.driver.core.WebnetApplication;

import java.util.ArrayList;

/**
 * Tells its subscribers of each push message handled.
 */
public final class OfficeManager2 {

    private static volatile OfficeManager2 instance = null;

    WebnetApplication app;
    private final ArrayList listeners = new ArrayList();

    private OfficeManager2(WebnetApplication app) {
        this.app = app;
    }

    public static OfficeManager2 getInstance(WebnetApplication app) {
        if (instance == null) {
            synchronized (OfficeManager2.class) {
                if (instance == null) {
                    instance = new OfficeManager2(app);
                }
            }
        }
        return instance;
    }

    public synchronized void subscribe(PushListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unsubscribe(PushListener listener) {
        listeners.remove(listener);
    }

    public synchronized void publish(String type, Object extra) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PushListener) listeners.get(i)).onPushMessageReceived(type, extra);
        }
    }
}
