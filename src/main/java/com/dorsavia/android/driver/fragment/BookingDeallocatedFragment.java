/*
 * Shows the screen for a booking that has been deallocated. The booking arrives through the
 * arguments bundle under the key booking and is read in onCreate. The OK button asks the host
 * activity, cast to BookingActivityCallbacks in onAttach, to hide the booking manager.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.host.BookingActivityCallbacks;
import com.dorsavia.android.driver.model.BookingData;

public final class BookingDeallocatedFragment extends BaseFragment implements
		View.OnClickListener {
	
	protected BookingActivityCallbacks listener;
	protected BookingData booking;

	public static BookingDeallocatedFragment newInstance(BookingData booking) {
		BookingDeallocatedFragment result = new BookingDeallocatedFragment();
		Bundle arguments = new Bundle();
		arguments.putParcelable("booking", booking);
		result.setArguments(arguments);
		return result;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.booking_active_deallocated_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getArguments is null for a fragment built without newInstance, so this line requires
		// that factory.
		this.booking = getArguments().getParcelable("booking");
	}

	@Override
	protected void setupViews(View view) {
		int[] buttons = { R.id.button_ok };
		for (int id : buttons) {
			// findViewById is not null-checked, so the layout must contain button_ok.
			view.findViewById(id).setOnClickListener(this);
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement BookingActivityCallbacks makes this cast throw
		// ClassCastException at attach time.
		this.listener = (BookingActivityCallbacks) activity;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_ok:
			listener.hideBookingManager();
			break;
		default:
			break;
		}
	}

}
