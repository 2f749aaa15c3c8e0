package com.dorsavia.android.driver.event;

/**
 * The driver status (1 available, 2 on a break, 3 end of shift, 4 flag down).
 */
public class DriverStatusEvent {

    protected int state;

    public DriverStatusEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
