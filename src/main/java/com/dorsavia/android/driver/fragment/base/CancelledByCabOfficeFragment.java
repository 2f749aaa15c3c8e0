/*
 * Base screen shown when the cab office cancels a booking. It reads the booking from the arguments
 * and shows its office name beside a blinking marker. On OK it requests phase 81 for the booking
 * and asks the host activity to hide the booking manager, so the host must implement
 * BookingActivityCallbacks.
 */
package com.dorsavia.android.driver.fragment.base;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.host.BookingActivityCallbacks;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingManager;

/**
 * Cancelled by cab office.
 */
public abstract class CancelledByCabOfficeFragment extends BaseFragment implements View.OnClickListener {

    protected BookingData booking;
    protected BookingActivityCallbacks activityCallbacks;

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_active_completed_by_cab_office_fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The "booking" argument is required, since setupViews reads the office name from it.
        booking = getArguments().getParcelable("booking");
    }

    @Override
    protected void setupViews(View view) {
        for (int id : new int[]{R.id.button_ok}) {
            view.findViewById(id).setOnClickListener(this);
        }

        ((TextView) view.findViewById(R.id.cab_office_name)).setText(booking.getOfficeName());

        View cancelledByCabOfficeMarker = view.findViewById(R.id.cancelled_by_cab_office_marker);
        Animation blink = AnimationUtils.loadAnimation(getActivity(), R.anim.blink);
        // The blink starts again each time the view is set up.
        cancelledByCabOfficeMarker.startAnimation(blink);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host does not implement BookingActivityCallbacks.
        activityCallbacks = (BookingActivityCallbacks) activity;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_ok:
                // The phase request is sent before the host hides the booking manager.
                BookingManager.getInstance(WebnetApplication.getInstance()).requestPhaseChange(booking, 81, null);
                activityCallbacks.hideBookingManager();
                break;
        }
    }
}
