package com.dorsavia.android.driver;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

/**
 * Takes the duration picked in the trip details: it becomes the booking's overridden duration
 * and is sent to the server.
 */
class DialogCallback implements TimePickerDialog.OnTimeSetListener {

	final TripDetailsDialogActivity activity;

	DialogCallback(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		activity.booking.setOverriddenDuration(hourOfDay * 3600 + minute * 60);
		activity.durationOverridden = true;
		activity.durationView.setText(activity.booking.formatDuration());
		activity.requestUpdateAfterOverride();
	}
}
