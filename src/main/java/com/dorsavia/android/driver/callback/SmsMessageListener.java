/*
 * Receives the SMS choice: cancelled, a predefined message's index, or typed text.
 */
package com.dorsavia.android.driver.callback;

public interface SmsMessageListener {

    void onSelectionCancelled();

    void onPredefinedMessageSelected(int index);

    void onCustomMessageEntered(String text);
}
