package com.dorsavia.android.driver;

import android.view.View;

/**
 * Clear button of the trip details' price: empties the price and marks it overridden.
 */
class PriceClearClickListener implements View.OnClickListener {

	final TripDetailsDialogActivity activity;

	PriceClearClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.priceInput.setText("");
		activity.priceOverridden = true;
	}
}
