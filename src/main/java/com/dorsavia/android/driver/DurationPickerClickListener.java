package com.dorsavia.android.driver;

import android.view.View;

/**
 * Click on the trip details' duration picker button or duration view: opens the duration picker at the booking's duration.
 */
class DurationPickerClickListener implements View.OnClickListener {

	final TripDetailsDialogActivity activity;

	DurationPickerClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Integer seconds = activity.booking.getDurationSeconds();
		int s = seconds != null ? seconds.intValue() : 0;
		activity.createDurationPickerDialog(s / 3600, s % 3600 / 60).show(activity.getSupportFragmentManager(), "duration_picker");
	}
}
