/*
 * Shows the cancel-on-arrival screen for one booking, which is passed in through the arguments
 * bundle under the key booking. The OK button asks BookingManager for phase 70 on that booking and
 * then asks the host activity to hide the booking manager. The host is cast to
 * BookingActivityCallbacks in onAttach.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.host.BookingActivityCallbacks;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingManager;

public final class BookingCancelOnArrivalFragment extends BaseFragment implements
        View.OnClickListener {
    
    protected BookingActivityCallbacks listener;
    protected BookingData booking;
    
    /**
     * The booking travels in the arguments bundle instead of a field, so it is still there when
     * the system re-creates the fragment.
     */
    public static BookingCancelOnArrivalFragment newInstance(BookingData booking) {
        BookingCancelOnArrivalFragment result = new BookingCancelOnArrivalFragment();
        Bundle arguments = new Bundle();
        arguments.putParcelable("booking", booking);
        result.setArguments(arguments);
        return result;
    }
    
    @Override
    protected int getLayoutResId() {
        return R.layout.booking_active_cancel_on_arrival_fragment;
    }
    
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement BookingActivityCallbacks makes this cast throw
        // ClassCastException at attach time.
        this.listener = (BookingActivityCallbacks) activity;
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle arguments = getArguments();
        // The key must match the one used in newInstance; a fragment built without newInstance has
        // no arguments here.
        this.booking = arguments.getParcelable("booking");
    }
    
    @Override
    protected void setupViews(View view) {
        int[] buttons = {R.id.button_ok};
        for (int id : buttons) {
            view.findViewById(id).setOnClickListener(this);
        }
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_ok:
            	// The phase request is made with a null third argument, and the panel is hidden
            	// straight away without waiting for its outcome.
            	BookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(
                        booking,
                        70,
                        null);
                listener.hideBookingManager();
                break;
            default:
                break;
        }
    }
}
