/*
 * Shows the wrong-PIN alert: a dialog fragment whose dialog has a title, a message and a single OK
 * button wired to a PinWrongDialogOkListener built with this fragment.
 */
package com.dorsavia.android.driver;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.fabe.android.driver.R;

public class PinWrongDialogFragment extends DialogFragment {
		
	public static PinWrongDialogFragment newInstance() {
		return new PinWrongDialogFragment();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
		.setTitle(R.string.pin_wrong_pin_title)
		.setMessage(R.string.pin_wrong_pin_message)
		.setPositiveButton(R.string.dialog_button_ok,
				new PinWrongDialogOkListener(this))
		.create();
	}
}
