/*
 * Shows a TimePickerDialog as a duration picker, opened at the given hours and minutes, and hands
 * the pick to the DialogCallback, which makes it the booking's overridden duration.
 */
package com.dorsavia.android.driver;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Duration picker of the trip details: hours and minutes, reported to the DialogCallback.
 */
public class NumberPickerDialogFragment extends DialogFragment {

	final TripDetailsDialogActivity activity;

	final DialogCallback callback;

	final int hourOfDay;

	final int minute;

	public NumberPickerDialogFragment(TripDetailsDialogActivity activity, DialogCallback callback,
			int hourOfDay, int minute) {
		this.activity = activity;
		this.callback = callback;
		this.hourOfDay = hourOfDay;
		this.minute = minute;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// True selects 24-hour mode, so 1 h 30 min comes back as hourOfDay 1, minute 30, which
		// DialogCallback turns into 5400 seconds.
		return new TimePickerDialog(activity, callback, hourOfDay, minute, true);
	}
}
