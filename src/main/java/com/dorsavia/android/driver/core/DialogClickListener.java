package com.dorsavia.android.driver.core;

import android.app.Dialog;
import android.view.View;

/**
 * OK button of a dialog made by BaseActivity.createDialog: closes the dialog, then hands the click
 * to the caller's listener, if one was given.
 */
class DialogClickListener implements View.OnClickListener {

	final BaseActivity activity;

	final View.OnClickListener listener;

	final Dialog dialog;

	DialogClickListener(BaseActivity activity, View.OnClickListener listener, Dialog dialog) {
		this.activity = activity;
		this.listener = listener;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (listener != null) {
			listener.onClick(v);
		}
	}
}
