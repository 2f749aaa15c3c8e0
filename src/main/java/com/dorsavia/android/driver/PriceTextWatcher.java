package com.dorsavia.android.driver;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.Locale;

/**
 * Marks the price as overridden when the driver changes it. refreshTripDetails writes the
 * booking's own price, which is no override.
 */
class PriceTextWatcher implements TextWatcher {

	final TripDetailsDialogActivity activity;

	PriceTextWatcher(TripDetailsDialogActivity activity) {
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
		if (!s.toString().equals(activity.booking.formatPrice(Locale.getDefault()))) {
			activity.priceOverridden = true;
		}
	}
}
