/*
 * Callback that PushMessagePublisher calls for each published push message.
 */
package com.dorsavia.android.driver.state;

public interface PushListener {

    void onPushMessageReceived(String notificationType, Object extra);
}
