package com.dorsavia.android.driver;

import android.view.View;

/**
 * Sends an edited distance to the server when the distance input loses the focus.
 */
class DistanceFocusChangeListener implements View.OnFocusChangeListener {

	final TripDetailsDialogActivity activity;

	DistanceFocusChangeListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if (!hasFocus && activity.distanceModNotConfirmed) {
			activity.requestUpdateAfterOverride();
		}
	}
}
