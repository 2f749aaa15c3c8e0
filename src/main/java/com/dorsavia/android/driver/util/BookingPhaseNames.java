/*
 * Maps booking phase codes to readable names for log lines, for example 100 to "Completed" and 45
 * to "DROP".
 */
package com.dorsavia.android.driver.util;

/**
 * Readable names of the booking phase codes, for logs.
 */
public final class BookingPhaseNames {

    public static String getName(int phase) {
        switch (phase) {
            case 0: return "Unknown";
            case 10: return "Dispatched";
            case 15: return "Confirmed";
            case 20: return "On the way to passenger";
            case 30: return "Arrived and waiting";
            case 40: return "Passenger on board";
            case 45: return "DROP";
            case 50: return "Payment summary";
            case 55: return "Processing Post Payment";
            case 60: return "Rate";
            case 70: return "Cancel on arrival";
            case 75: return "Deallocate";
            case 80: return "Cancelled by office";
            case 81: return "Completed by office";
            case 100: return "Completed";
            case 110: return "Post Payment failed";
            // Any code not listed still gets a name, e.g. 99 gives "Phase 99", so logging never
            // fails on a new code.
            default: return "Phase " + phase;
        }
    }
}
