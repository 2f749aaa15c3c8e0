package com.dorsavia.android.driver;

import android.view.View;

import com.fabe.android.driver.R;
import com.cylavik.toast.FormatUtils;

/**
 * The click listener for the distance clear button in the trip details view.
 */
class DistanceClearClickListener implements View.OnClickListener {

	final TripDetailsDialogActivity activity;

	DistanceClearClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	/**
	 * Called when the clear button is clicked.
	 * 
	 * The distance value is initialized to empty, the units change, and the
	 * distance overriden flag is set to true.
	 * 
	 * @param v
	 *            the clear button being clicked
	 */
	@Override
	public void onClick(View v) {
		String milesText = activity.getString(R.string.units_distance_miles);
		// Defaults to miles and becomes km only when metric units are in use.
		String unitText = milesText;
		if (FormatUtils.isMetric()) {
			unitText = activity.getString(R.string.units_distance_km);
		}
		// Every click clears the distance and marks it overridden, even when the unit text stays
		// the same.
		activity.distanceInput.setText("");
		activity.distanceUnitView.setText(unitText);
		activity.distanceOverridden = true;
	}

}
