package com.dorsavia.android.driver.fragment;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.constants.BookingListFilter;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.fragment.base.BookingListBaseFragment;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.model.BookingData;

/**
 * Displays a list of the accepted bookings not yet started.
 */
public final class BookingListIncomingFragment extends BookingListBaseFragment {

	/**
	 * The query is scoped to the current driver id, which is -1 when no driver is signed in.
	 */
	@Override
	protected CursorHelper createCursorHelper() {
		return BookingData.queryActive(DriverStateManager.getInstance(app).getDriverId(), BookingListFilter.INCOMING);
	}

	@Override
	protected int getEmptyMessageResId() {
		return R.string.active_booking_list_no_data_incoming;
	}

	/**
	 * A row opens the booking's details, from where the driver sets off.
	 */
	@Override
	protected boolean isBookingSelectable() {
		return true;
	}
}
