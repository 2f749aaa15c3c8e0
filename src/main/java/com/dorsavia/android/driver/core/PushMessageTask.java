package com.dorsavia.android.driver.core;

import com.dorsavia.android.driver.model.PushMessageData;
import com.dorsavia.android.driver.state.PushMessagePublisher;

/**
 * Handles a stored push message on the main thread, then tells the push subscribers.
 */
class PushMessageTask implements Runnable {

    final WebnetApplication app;
    final PushMessageData message;

    PushMessageTask(WebnetApplication app, PushMessageData message) {
        this.app = app;
        this.message = message;
    }

    @Override
    public void run() {
        app.handlePushMessage(message);
        PushMessagePublisher.getInstance(app).publish(message.getType(), message);
    }
}
