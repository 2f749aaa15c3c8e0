/*
 * Passes the office extra picked in the spinner to the extras dialog, which shows its price; when
 * the spinner's selection is cleared, the dialog is given null instead.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.widget.AdapterView;

import com.dorsavia.android.driver.model.ExtraData;

/**
 * Shows the price of the office extra picked in the spinner.
 */
class ExtrasSpinnerSelectionListener implements AdapterView.OnItemSelectedListener {

	final ExtrasActivity activity;

	ExtrasSpinnerSelectionListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		// The spinner's adapter has to hold ExtraData items, or this cast throws.
		activity.showSelectedExtra((ExtraData) parent.getItemAtPosition(pos));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		activity.showSelectedExtra(null);
	}
}
