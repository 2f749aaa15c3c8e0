package com.dorsavia.android.driver;

import android.view.KeyEvent;
import android.widget.TextView;

/**
 * Enter key of the soft keyboard in the fleet name: starts the office search.
 */
class FleetNameActionListener implements TextView.OnEditorActionListener {

	final OfficeSearchActivity activity;

	FleetNameActionListener(OfficeSearchActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// A hardware enter key calls here on press and release; the press starts the search.
		if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) {
			return false;
		}
		return activity.startSearch();
	}
}
