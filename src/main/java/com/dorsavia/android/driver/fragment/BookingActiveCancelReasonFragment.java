/*
 * Supplies the reason list, title and abort-button text for the shared reason-selection screen
 * shown when a driver cancels an active booking; populateItems fills the inherited items list in
 * display order.
 */
package com.dorsavia.android.driver.fragment;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.fragment.base.BookingReasonSelectFragment;
import com.dorsavia.android.driver.fragment.base.ReasonItem;

/**
 * Select the reason of cancel-on-onRoute for an active booking
 *
 */
public final class BookingActiveCancelReasonFragment extends BookingReasonSelectFragment {

	@Override
	protected void populateItems() {
		// Code 0 is offered only in this list; the three deallocate reasons follow, with code 1000
		// placed last.
		items.add(new ReasonItem(this, 0, getString(R.string.active_booking_cancel_reason_0)));
		items.add(new ReasonItem(this, 1001, getString(R.string.booking_deallocate_reason_1)));
		items.add(new ReasonItem(this, 1002, getString(R.string.booking_deallocate_reason_2)));
		items.add(new ReasonItem(this, 1000, getString(R.string.booking_deallocate_reason_0)));

	}

	@Override
	protected String getTitleText() {
		return getString(R.string.active_booking_cancel_header_title);
	}

	@Override
	protected String getAbortText() {
		return getString(R.string.active_booking_cancel_button_abort);
	}

}
