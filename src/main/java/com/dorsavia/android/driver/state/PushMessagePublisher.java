/*
 * Singleton list of PushListener objects. publish walks it in subscription order and calls each
 * listener with the message type and extra on the publishing thread.
 */
package com.dorsavia.android.driver.state;

import com.dorsavia.android.driver.core.WebnetApplication;

import java.util.ArrayList;

/**
 * Tells its subscribers of each push message handled.
 */
public final class PushMessagePublisher {

    private static volatile PushMessagePublisher instance = null;

    WebnetApplication app;
    /**
     * Holds PushListener instances; every access goes through a synchronized method, so the list
     * is only touched under this object's lock.
     */
    private final ArrayList listeners = new ArrayList();

    private PushMessagePublisher(WebnetApplication app) {
        this.app = app;
    }

    public static PushMessagePublisher getInstance(WebnetApplication app) {
        if (instance == null) {
            synchronized (PushMessagePublisher.class) {
                if (instance == null) {
                    instance = new PushMessagePublisher(app);
                }
            }
        }
        return instance;
    }

    /**
     * A listener already present is not added again, so it is called once per message however
     * often it subscribes.
     */
    public synchronized void subscribe(PushListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unsubscribe(PushListener listener) {
        listeners.remove(listener);
    }

    /**
     * Listeners run while the lock is held, so a listener that blocks here also blocks subscribe
     * and unsubscribe on other threads.
     */
    public synchronized void publish(String type, Object extra) {
        for (int i = 0; i < listeners.size(); i++) {
            ((PushListener) listeners.get(i)).onPushMessageReceived(type, extra);
        }
    }
}
