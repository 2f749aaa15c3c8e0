/*
 * Asks the driver to confirm a trip details override while a booking is active, showing the
 * booking's price with OK and Cancel listeners that both receive this runnable.
 */
package com.dorsavia.android.driver;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.state.BookingManager;
import common.DialogHelper;

import java.util.Locale;

/**
 * Asks the driver to confirm the override while a booking is active.
 */
class TripDetailsConfirmRunnable implements Runnable {
	
	final TripDetailsDialogActivity activity;

	TripDetailsConfirmRunnable(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}
	
	@Override
	public void run() {
		// Set before the check, so the activity is marked dismissed even when there is no active
		// booking and no dialog is shown.
		activity.dismissed = true;
		if (BookingManager.getInstance(WebnetApplication.getInstance()).hasActiveBooking()) {
			final TripDetailsConfirmOkListener positive = new TripDetailsConfirmOkListener(this);
			final TripDetailsConfirmCancelListener negative = new TripDetailsConfirmCancelListener(this);
			DialogHelper.showDialog(activity, activity.getString(R.string.override_confirm_alert), activity.booking.formatPrice(Locale.getDefault()), R.drawable.ic_error_indicator, activity.getString(R.string.dialog_button_ok), positive, null, null, activity.getString(R.string.dialog_button_cancel), negative);
		}
	}
}
