/*
 * Reuses CancelledByCabOfficeFragment for a failed post payment, changing only the layout it
 * inflates.
 */
package com.dorsavia.android.driver.fragment;

import android.os.Bundle;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.fragment.base.CancelledByCabOfficeFragment;
import com.dorsavia.android.driver.model.BookingData;

public final class PostPaymentFailedFragment extends CancelledByCabOfficeFragment {

    /**
     * Stores the booking under the "booking" argument key, the same key the other booking
     * fragments here read.
     */
    public static PostPaymentFailedFragment newInstance(BookingData bookingData) {
        PostPaymentFailedFragment f = new PostPaymentFailedFragment();

        Bundle args = new Bundle();
        args.putParcelable("booking", bookingData);
        f.setArguments(args);

        return f;
    }

    @Override
    /**
     * {@inheritDoc}
     */
    protected int getLayoutResId() {
        return R.layout.booking_active_post_payment_failed_fragment;
    }
}
