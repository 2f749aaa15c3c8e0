/*
 * Plugs the cancelled filter into the shared booking-list base fragment. Its cursor comes from
 * queryActive for the current driver's local id, an empty result shows the cancelled no-data
 * message, and rows cannot be selected.
 */
package com.dorsavia.android.driver.fragment;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.constants.BookingListFilter;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.fragment.base.BookingListBaseFragment;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.model.BookingData;

/**
 * Displays a list of cancelled bookings.
 */
public final class BookingListCancelledFragment extends BookingListBaseFragment {

	@Override
	protected CursorHelper createCursorHelper() {
		// When no driver profile is loaded, getDriverId returns -1, and that value is passed to
		// the query as it is.
		return BookingData.queryActive(DriverStateManager.getInstance(app).getDriverId(), BookingListFilter.CANCELLED);
	}

	@Override
	protected int getEmptyMessageResId() {
		return R.string.active_booking_list_no_data_cancelled;
	}

	@Override
	protected boolean isBookingSelectable() {
		return false;
	}
}
