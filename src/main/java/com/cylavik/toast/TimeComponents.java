package com.cylavik.toast;

/** A duration split into whole hours and the remaining minutes and seconds. */
public final class TimeComponents {

    private final long hours;
    private final long minutes;
    private final long seconds;

    public TimeComponents(long hours, long minutes, long seconds) {
        this.hours = hours;
        this.minutes = minutes;
        this.seconds = seconds;
    }

    public long getHours() {
        return hours;
    }

    public long getMinutes() {
        return minutes;
    }

    public long getSeconds() {
        return seconds;
    }
}
