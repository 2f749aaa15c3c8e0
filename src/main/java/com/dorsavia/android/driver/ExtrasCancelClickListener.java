package com.dorsavia.android.driver;

import android.view.View;

/**
 * Cancel button of the extras dialog: closes it without saving.
 */
class ExtrasCancelClickListener implements View.OnClickListener {

	final ExtrasActivity activity;

	ExtrasCancelClickListener(ExtrasActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
