package com.dorsavia.android.driver;

import android.content.DialogInterface;

/**
 * Stay button of the editor's exit confirmation: closes the dialog, the editor stays open.
 */
class ExitConfirmCancelListener implements DialogInterface.OnClickListener {

	final EditorActivity activity;

	ExitConfirmCancelListener(EditorActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
