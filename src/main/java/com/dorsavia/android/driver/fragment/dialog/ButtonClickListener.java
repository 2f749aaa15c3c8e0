package com.dorsavia.android.driver.fragment.dialog;

import android.support.v4.app.Fragment;
import android.view.View;

/**
 * OK button of MessageDialogFragment: closes the dialog, then lets a target fragment that is a
 * ReinitializeCallback run its reinitialization.
 */
class ButtonClickListener implements View.OnClickListener {

	final MessageDialogFragment dialog;

	ButtonClickListener(MessageDialogFragment dialog) {
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		Fragment target = dialog.getTargetFragment();
		dialog.dismiss();
		if (target instanceof ReinitializeCallback) {
			((ReinitializeCallback) target).reinitialize();
		}
	}
}
