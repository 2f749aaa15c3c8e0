/*
 * Supplies the options, title and abort-button text for the shared reason-selection screen used
 * when a driver deallocates a booking.
 */
package com.dorsavia.android.driver.fragment;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.fragment.base.BookingReasonSelectFragment;
import com.dorsavia.android.driver.fragment.base.ReasonItem;

/**
 * Select the reason of deallocating a booking
 *
 */
public final class BookingDeallocateReasonFragment extends BookingReasonSelectFragment {

	@Override
	protected void populateItems() {
		// Offers the same three coded reasons as the active-booking cancel list, without its code
		// 0 option; code 1000 is listed last.
		items.add(new ReasonItem(this, 1001, getString(R.string.booking_deallocate_reason_1)));
		items.add(new ReasonItem(this, 1002, getString(R.string.booking_deallocate_reason_2)));
		items.add(new ReasonItem(this, 1000, getString(R.string.booking_deallocate_reason_0)));

	}

	@Override
	protected String getTitleText() {
		return getString(R.string.booking_deallocate_header_title);
	}

	@Override
	protected String getAbortText() {
		return getString(R.string.booking_deallocate_button_abort);
	}

}
