/*
 * Fills the office request list with the current driver's offices whose status is 2, by overriding
 * the base fragment's cursor factory.
 */
package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.fragment.base.OfficeRequestListBaseFragment;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.state.DriverStateManager;

/**
 * Lists the driver's office memberships (office status 2).
 */
public final class MembershipListFragment extends OfficeRequestListBaseFragment {

	@Override
	protected CursorHelper createCursorHelper() {
		// The driver id is read at each call, so the query follows the current driver.
		return OfficeData.queryByStatus(DriverStateManager.getInstance(app).getDriverId(), 2);
	}
}
