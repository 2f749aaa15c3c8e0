/*
 * Shown when there is no active booking; its one action is a button that asks the host activity to
 * hide the booking manager.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.host.BookingActivityCallbacks;
import com.dorsavia.android.driver.model.BookingData;
import logging.AppLog;

public final class BookingNoneFragment extends BaseFragment implements View.OnClickListener {

	protected BookingActivityCallbacks listener;

	/**
	 * The booking parameter is not stored, so this screen carries no arguments bundle.
	 */
	public static BookingNoneFragment newInstance(BookingData booking) {
		return new BookingNoneFragment();
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.booking_active_none_fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement BookingActivityCallbacks makes this cast throw
		// ClassCastException at attach time.
		this.listener = (BookingActivityCallbacks) activity;
	}


	@Override
	protected void setupViews(View view) {
		View btn = view.findViewById(R.id.button_ok);
		if (btn != null) {
			btn.setOnClickListener(this);
		} else {
			// Without the button the screen has no way to call hideBookingManager, so this is only
			// logged.
			AppLog.warn("[BOOKING ACTIVE NONE FRAGMENT] cannot get view for the " + "button_booking_none_active");
		}
	}

	@Override
	public void onClick(View view) {
		// No view id is checked, so a click on any view using this listener hides the booking
		// manager.
		listener.hideBookingManager();
	}

}
