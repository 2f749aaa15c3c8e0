package com.dorsavia.android.driver;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Marks the distance as overridden by the driver and not yet confirmed by the server.
 */
class DistanceTextWatcher implements TextWatcher {

	final TripDetailsDialogActivity activity;

	DistanceTextWatcher(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		activity.distanceOverridden = true;
		activity.distanceModNotConfirmed = true;
	}
}
