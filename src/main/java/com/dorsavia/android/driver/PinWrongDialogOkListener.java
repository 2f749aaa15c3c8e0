package com.dorsavia.android.driver;

import android.content.DialogInterface;

/**
 * OK button of the wrong-PIN alert: closes it, the PIN entry is already cleared.
 */
class PinWrongDialogOkListener implements DialogInterface.OnClickListener {

	final PinWrongDialogFragment fragment;

	PinWrongDialogOkListener(PinWrongDialogFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		fragment.dismiss();
	}
}
