package com.dorsavia.android.driver.filter;

/**
 * Booking phases by list. Active: started and not yet completed or cancelled.
 */
public final class BookingFilters {

    public static final int[] ACTIVE = {20, 30, 40, 45, 50, 55, 60, 110};
    public static final int[] COMPLETED = {81, 100};
    public static final int[] CANCELLED = {70, 75, 80};

    public static boolean isActive(int phase) {
        for (int i = 0; i < ACTIVE.length; i++) {
            if (ACTIVE[i] == phase) {
                return true;
            }
        }
        return false;
    }
}
