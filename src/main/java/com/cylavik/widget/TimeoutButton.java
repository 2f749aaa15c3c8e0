package com.cylavik.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A button that counts down once a second from its value to zero. It shows the seconds left as
 * its text and as the level of its background (full at the max value), and tells its
 * TimeoutListener on each second and at zero.
 */
public class TimeoutButton extends Button {

    private int maxValue;
    private int value;
    private boolean running;
    private TimeoutListener timeoutListener;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (!running) {
                return;
            }
            setValue(value - 1);
            timeoutListener.onTick(value);
            if (value <= 0) {
                running = false;
                timeoutListener.onTimeout();
            } else {
                postDelayed(this, 1000);
            }
        }
    };

    public TimeoutButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // --------------------------------------------------
    // PUBLIC
    // --------------------------------------------------

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        setValue(value);
    }

    public void setValue(int value) {
        this.value = value;
        setText(String.valueOf(value));
        Drawable background = getBackground();
        if (background != null && maxValue > 0) {
            background.setLevel(value * 10000 / maxValue);
        }
    }

    /** The seconds left. */
    public int getValue() {
        return value;
    }

    public void setTimeoutListener(TimeoutListener timeoutListener) {
        this.timeoutListener = timeoutListener;
    }

    public void start() {
        stop();
        running = true;
        timeoutListener.onTimerStarted();
        timeoutListener.onTick(value);
        postDelayed(tick, 1000);
    }

    /** Stops the count; the value stays where it was. Calling it again does nothing more. */
    public void stop() {
        running = false;
        removeCallbacks(tick);
    }

    @Override
    protected void onDetachedFromWindow() {
        stop();
        super.onDetachedFromWindow();
    }
}
