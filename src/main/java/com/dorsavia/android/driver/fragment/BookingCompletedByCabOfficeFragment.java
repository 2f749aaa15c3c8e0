/*
 * Reuses CancelledByCabOfficeFragment and only swaps in the completed-by-cab-office layout.
 * newInstance puts the booking into the arguments bundle under the key booking.
 */
package com.dorsavia.android.driver.fragment;

import android.os.Bundle;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.fragment.base.CancelledByCabOfficeFragment;
import com.dorsavia.android.driver.model.BookingData;

public final class BookingCompletedByCabOfficeFragment extends CancelledByCabOfficeFragment {
    
    /**
     * Passing the booking through arguments instead of a constructor keeps it when the system
     * re-creates the fragment.
     */
    public static BookingCompletedByCabOfficeFragment newInstance(BookingData booking) {
        BookingCompletedByCabOfficeFragment result = new BookingCompletedByCabOfficeFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("booking", booking);
        result.setArguments(arguments);
        return result;
    }
    
    @Override
    protected int getLayoutResId() {
        return R.layout.booking_active_completed_by_cab_office_fragment;
    }
    
}
