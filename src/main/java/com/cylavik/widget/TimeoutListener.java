package com.cylavik.widget;

/** Told by a TimeoutButton when it starts, on each second, and when it reaches zero. */
public interface TimeoutListener {

    void onTimerStarted();

    void onTick(int secsLeft);

    void onTimeout();
}
