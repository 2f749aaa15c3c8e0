package com.dorsavia.android.driver;

import logging.AppLog;

import android.app.Activity;
import android.content.Intent;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.state.BookingManager;
import com.cylavik.toast.ToastTools;

/**
 * The state listener for the booking details view.
 */
class BookingDetailsStateListener implements BookingListener {

	final BookingDetailsActivity activity;

	BookingDetailsStateListener(BookingDetailsActivity activity) {
		this.activity = activity;
	}

	/**
	 * Receives the result of a unsuccessful state change.
	 * 
	 * Both parameters are simply used to indicate the error condition, and may
	 * be null.
	 * 
	 * @param booking
	 *            the Booking associated with the failed change
	 * @param problem
	 *            the message with the error condition
	 */
	@Override
	public void onStateChangeFailed(BookingData booking, String problem) {
		// Computed before any other use, so logging also works when booking is null.
		final String bookingPk = booking != null ? booking.getPk() : null;
		AppLog.info("[BOOKING DETAILS ACTIVITY] State change failed, bookingPk = "
				+ bookingPk + ", message = " + problem);
		// check if booking has been not found
		if ("Not found".equals(problem)) {
			// Only an exact "Not found" problem reaches here; any other problem is only logged.
			// Without a booking in the callback, the displayed one is used.
			if (booking == null) {
				booking = activity.booking;
			}
			if (booking != null) {
				BookingManager.getInstance(
						WebnetApplication.getInstance()).finishBooking(
						booking);
			} else {
				ToastTools.showError(R.string.msg_unknown_error_body);
			}
		}
	}

	/**
	 * Receives the result of a state change.
	 * 
	 * When the status of the displayed booking changes, the UI is refreshed, so
	 * the information presented to the driver is always up to date. Changes of
	 * other bookings are ignored.
	 * 
	 * @param newPhase
	 *            the new state of the Booking
	 * @param booking
	 *            the Booking that has just been updated, may be null
	 */
	@Override
	public void onStateChanged(int newPhase, BookingData booking) {
		// check if booking has been changed, otherwise ignore
		if (booking != null
				&& activity.booking.getPk().equals(booking.getPk())) {
			// Phase 20 hands over to MainActivity and closes this screen. Phases 0 and 60 only
			// log, the other listed phases refresh the views, and unlisted phases do nothing.
			switch (newPhase) {
			case 0:
				AppLog.info("[BOOKING DETAILS ACTIVITY] Ignoring the invalid state change, not an expected state for a booking. newPhase = "
						+ newPhase);
				break;
			case 10:
			case 15:
			case 30:
			case 40:
			case 45:
			case 50:
			case 55:
			case 70:
			case 75:
			case 80:
			case 81:
			case 100:
				AppLog.debug("[BOOKING DETAILS ACTIVITY] State (possibly) changed, refreshing views newPhase = "
						+ newPhase);
				activity.booking = booking;
				activity.updateViews();
				break;
			case 20:
				// forward the booking to the main activity
				Intent bookingsIntent = new Intent(activity, MainActivity.class);
				bookingsIntent.putExtra("booking_id", activity.booking.getPk());
				// With SINGLE_TOP, a MainActivity already at the top receives this intent in
				// onNewIntent instead of a new instance being created.
				bookingsIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				activity.startActivity(bookingsIntent);
				activity.setResult(Activity.RESULT_OK, new Intent());
				activity.finish();
				break;
			case 60:
				AppLog.info("[BOOKING DETAILS ACTIVITY] Ignoring the state change RATE, not an expected state because not implemented.");
				break;
			}
		}
	}

	/**
	 * Locks the user interface while the operation is running.
	 * 
	 * @param phase
	 *            the phase of the Booking that triggered the operation
	 */
	@Override
	public void onLoadingStarted(int phase) {
		// Locks on every load regardless of phase; onLoadingFinished unlocks.
		activity.lockUiDefault();
	}

	/**
	 * Unlocks the UI controls upon completion.
	 * 
	 * @param phase
	 *            the phase of the Booking that triggered the operation
	 */
	@Override
	public void onLoadingFinished(int phase) {
		activity.unlockUi();
	}

}
