/*
 * Shows a screen while a booking's post payment is processed, with one OK button that asks the
 * host activity to hide the booking manager. The booking comes from the "booking" argument set by
 * newInstance and is read in onCreate. The host is cast to BookingActivityCallbacks in onAttach.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.host.BookingActivityCallbacks;
import com.dorsavia.android.driver.model.BookingData;

public final class ProcessingPostPaymentFragment extends BaseFragment implements View.OnClickListener {

    protected BookingData bookingData;
    protected BookingActivityCallbacks callbacks;

    public static ProcessingPostPaymentFragment newInstance(BookingData bookingData) {
        ProcessingPostPaymentFragment f = new ProcessingPostPaymentFragment();

        Bundle args = new Bundle();
        args.putParcelable("booking", bookingData);
        f.setArguments(args);

        return f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getLayoutResId() {
        return R.layout.booking_processing_post_payment_fragment;
    }

    
    @Override
    /**
     * {@inheritDoc}
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        bookingData = getArguments().getParcelable("booking");
    }

    @Override
    /**
     * {@inheritDoc}
     */
    protected void setupViews(View layout) {
        // The array lets more buttons share the same onClick by adding their ids here.
        int[] toLink = new int[] { 
            R.id.button_ok,
        };
        for (int id : toLink) {
            layout.findViewById(id).setOnClickListener(this);
        }
    }
    
    @Override
    /**
     * {@inheritDoc}
     */
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException unless the host activity implements BookingActivityCallbacks,
        // which onClick relies on.
        callbacks = (BookingActivityCallbacks) activity;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
	        case R.id.button_ok:
	        	callbacks.hideBookingManager();
	            break;
        }
    }
}
