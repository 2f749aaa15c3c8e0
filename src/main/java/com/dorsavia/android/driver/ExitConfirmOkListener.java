package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Leave button of the editor's exit confirmation: closes the editor, dropping the changes.
 */
class ExitConfirmOkListener implements DialogInterface.OnClickListener {

	final EditorActivity activity;

	ExitConfirmOkListener(EditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.setResult(Activity.RESULT_CANCELED);
		activity.finish();
	}
}
