package com.dorsavia.android.driver;

import android.view.View;

/**
 * Click on the trip details' duration view: opens the duration picker at the booking's duration.
 */
class DurationViewClickListener implements View.OnClickListener {

	final TripDetailsDialogActivity activity;

	DurationViewClickListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		Integer seconds = activity.booking.getDurationSeconds();
		int s = seconds != null ? seconds.intValue() : 0;
		activity.createDurationPickerDialog(s / 3600, s % 3600 / 60).show(activity.getSupportFragmentManager(), "duration_picker");
	}
}
