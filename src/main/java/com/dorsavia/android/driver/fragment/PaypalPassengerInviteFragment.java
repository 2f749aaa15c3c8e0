/*
 * Runs the PayPal invite step of an active booking with three buttons: confirm, switch the payment
 * to cash, or give the passenger more time. Each press locks the UI and schedules a runnable on a
 * Handler that undoes part of it after a fixed delay. The host activity, cast to
 * BookingActivityCallbacks in onAttach, is asked to hide the booking manager. The booking travels
 * in the "booking" argument set by newInstance and is read in setupViews.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.host.BookingActivityCallbacks;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingManager;

public final class PaypalPassengerInviteFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Counts More Time presses for this instance; a new instance starts again at 0.
     */
    private int moreTimeCount = 0;
    
    private LinearLayout cashErrorAskContainer;
    private LinearLayout payPalInviteContainer;
    private Button moreTimeButton;
    
    protected BookingData bookingData;
    protected BookingActivityCallbacks callbacks;

    public static PaypalPassengerInviteFragment newInstance(BookingData bookingData) {
        PaypalPassengerInviteFragment f = new PaypalPassengerInviteFragment();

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
        return R.layout.booking_active_paypal_passenger_invite;
    }

    
    @Override
    /**
     * {@inheritDoc}
     */
    protected void setupViews(View layout) {
    	AppLog.info("[BOOKING ACTIVE PAYPAL PASSENGER INVITE FRAGMENT] onPostCreateView called");
    	// Read here rather than in onCreate, so bookingData is set only once the view is built;
    	// button presses come after that.
    	bookingData = getArguments().getParcelable("booking");
    	// * Links
    	cashErrorAskContainer = (LinearLayout) layout.findViewById(R.id.PaypalCashErrorAskContainer);
    	payPalInviteContainer = (LinearLayout) layout.findViewById(R.id.PayPalInviteContainer);
    	moreTimeButton = (Button) layout.findViewById(R.id.PaypalMoreTime);
    	
        int[] toLink = new int[] { 
            R.id.PaypalOK,
            R.id.PaypalChangeToCash,
            R.id.PaypalMoreTime,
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
        // Throws ClassCastException when the host activity does not implement
        // BookingActivityCallbacks.
        callbacks = (BookingActivityCallbacks) activity;
        AppLog.info("[BOOKING ACTIVE PAYPAL PASSENGER INVITE FRAGMENT] onAttach called");
    }
	
    @Override
    /**
     * {@inheritDoc}
     */
    public void onClick(View view) {
        AppLog.info("[BOOKING ACTIVE PAYPAL PASSENGER INVITE FRAGMENT] onClick called (id) " + Integer.toString(view.getId()));
        switch (view.getId()) {
        	case R.id.PaypalOK:
				lockUi(0);
				// The Handler binds to the calling thread's looper, here the main thread, so the
				// runnable runs there 10000 ms (10 s) later.
				new Handler().postDelayed(new RestoreInviteRunnable(this), 10000);

	            // The null checks keep the press working if the layout lacks either container; the
	            // invite panel is swapped for the cash question.
	            if (cashErrorAskContainer != null && payPalInviteContainer != null) {
	            	cashErrorAskContainer.setVisibility(View.VISIBLE);
	            	payPalInviteContainer.setVisibility(View.GONE);
	            }
	            break;
        	case R.id.PaypalChangeToCash:
				lockUi(0);
				new Handler().postDelayed(new UnlockUiRunnable(this), 3000);
				
				AppLog.info("[BOOKING ACTIVE PAYPAL PASSENGER ERROR CASH FRAGMENT] Lock the UI");
				
				AppLog.info("[BOOKING ACTIVE PAYPAL PASSENGER ERROR CASH FRAGMENT] PayPal change to cash button pressed");
				// The change to cash is posted through BookingManager with the booking read from
				// the arguments, while the UI unlock was scheduled 3 s later just above.
				BookingManager.getInstance(WebnetApplication.getInstance()).postChangeBookingToCash(bookingData);
				callbacks.hideBookingManager();
				break;
        	case R.id.PaypalMoreTime:
				callbacks.hideBookingManager();
				
				lockUi(0);
				AppLog.info("[BOOKING ACTIVE PAYPAL PASSENGER ERROR CASH FRAGMENT] PayPal give more time to the passenger pressed");
				moreTimeCount++;
				// The button hides on the third press: counts 1 and 2 keep it, and 3 or more pass
				// this test.
				if (moreTimeCount > 2) {
					if (moreTimeButton != null) {
						moreTimeButton.setVisibility(View.GONE);
					}
				}
				
				new Handler().postDelayed(new ReenableMoreTimeRunnable(this), 10000);
	            break;

        }
    }
}
