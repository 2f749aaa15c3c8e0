/*
 * Booking phases per list; cancelled and completed reuse BookingFilters' arrays, and incoming is
 * phase 15 alone.
 */
package com.dorsavia.android.driver.constants;

import com.dorsavia.android.driver.filter.BookingFilters;

public final class BookingListFilter {

    public static final int[] CANCELLED = BookingFilters.CANCELLED;
    public static final int[] COMPLETED = BookingFilters.COMPLETED;
    public static final int[] INCOMING = {15};
}
