/*
 * After a swipe, drops the swiped rows from activity.extras, refreshes the adapter and sets
 * extrasChanged. When nothing is left, it shows the empty indicator in place of the list.
 */
package com.dorsavia.android.driver;

import android.view.ViewGroup;

import com.fabe.android.driver.R;
import com.nhaarman.listviewanimations.itemmanipulation.swipedismiss.OnDismissCallback;

/**
 * Removes the extras swiped out of the list, as the row's delete button does.
 */
class ExtrasDismissCallback implements OnDismissCallback {

	final ExtrasActivity activity;

	ExtrasDismissCallback(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDismiss(ViewGroup listView, int[] reverseSortedPositions) {
		// Positions arrive highest first, so each removal leaves the lower indices still pointing
		// at the right items.
		for (int pos : reverseSortedPositions) {
			activity.extras.remove(pos);
		}
		activity.extrasAdapter.notifyDataSetChanged();
		activity.extrasChanged = true;
		if (activity.extras.size() == 0) {
			activity.setIndicator(R.id.extrasListEmpty, true);
			activity.setIndicator(R.id.extrasListView, false);
		}
	}
}
