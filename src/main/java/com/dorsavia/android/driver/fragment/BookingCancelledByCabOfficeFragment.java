/*
 * Reuses CancelledByCabOfficeFragment and only supplies the cancelled-by-cab-office layout.
 * newInstance puts the booking into the arguments bundle under the key booking, the same key the
 * other booking screens use.
 */
package com.dorsavia.android.driver.fragment;

import android.os.Bundle;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.fragment.base.CancelledByCabOfficeFragment;
import com.dorsavia.android.driver.model.BookingData;

public final class BookingCancelledByCabOfficeFragment extends CancelledByCabOfficeFragment {
    
    /**
     * Passing the booking through arguments instead of a constructor keeps it when the system
     * re-creates the fragment.
     */
    public static BookingCancelledByCabOfficeFragment newInstance(BookingData booking) {
        BookingCancelledByCabOfficeFragment result = new BookingCancelledByCabOfficeFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("booking", booking);
        result.setArguments(arguments);
        return result;
    }
    
    @Override
    protected int getLayoutResId() {
        return R.layout.booking_active_cancelled_by_cab_office_fragment;
    }
    
}
