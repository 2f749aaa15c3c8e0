/*
 * Holds one mode number, set in the constructor, with no getter.
 */
package com.dorsavia.android.driver.event;

public class RequestModeEvent {

    protected int mode;

    public RequestModeEvent(int mode) {
        this.mode = mode;
    }
}
