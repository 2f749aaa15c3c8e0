package com.dorsavia.android.driver.fragment.dialog;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * The "please wait" spinner BaseActivity shows while the UI is locked. Only code dismisses it.
 */
public class BusySpinnerFragment extends DialogFragment {

	/** Read by BusyDialog, which fades in over the last 250 ms of this delay. */
	long delayMillis = 0;

	public BusySpinnerFragment() {
		setCancelable(false);
	}

	public void setDelay(int delay) {
		this.delayMillis = delay;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new BusyDialog(this, getActivity());
	}
}
