package com.dorsavia.android.driver;

import logging.AppLog;

import android.text.TextUtils;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;
import com.cylavik.toast.ToastTools;

/**
 * The state listener for the trip details dialog activity.
 */
class TripDetailsStateListener implements BookingListener {

	final TripDetailsDialogActivity activity;

	TripDetailsStateListener(TripDetailsDialogActivity activity) {
		this.activity = activity;
	}

	/**
	 * Receives the result of a unsuccessful state change.
	 * 
	 * The problem is shown to the driver as an error message. Both parameters
	 * may be null.
	 * 
	 * @param booking
	 *            the Booking associated with the failed change
	 * @param problem
	 *            the message with the error condition
	 */
	@Override
	public void onStateChangeFailed(BookingData booking, String problem) {
		// display error message and finish
		if (TextUtils.isEmpty(problem)) {
			// An empty or null problem is replaced by the generic unknown text before it is
			// formatted and logged.
			problem = activity.getString(R.string.generic_unknown);
		}
		String msg = activity.getString(R.string.override_completion_failed_fmt);
		// The format string takes the problem text as its one argument.
		msg = String.format(msg, problem);
		ToastTools.showError(msg);
		AppLog.info("[TRIP DETAILS DIALOG ACTIVITY] State change failed, bookingPk = "
				+ (booking != null ? booking.getPk() : null)
				+ ", message = " + problem);
		// only finish if it is for the matching booking
		if (booking == null
				|| activity.booking.getPk().equals(
						booking.getPk())) {
			// Reached when there is no booking or the pk matches. Failures for other bookings
			// still show the toast but leave the dialog open.
			activity.finish();
		}
	}

	/**
	 * Receives the result of a state change.
	 * 
	 * The displayed booking is replaced by the updated one, and the dialog is
	 * closed on the phases it does not expect.
	 * 
	 * @param newPhase
	 *            the new state of the Booking
	 * @param booking
	 *            the Booking that has just been updated, may be null
	 */
	@Override
	public void onStateChanged(int newPhase, BookingData booking) {
		// Changes with no booking, or for another booking, are dropped before anything is copied
		// or replaced.
		if (booking == null
				|| !activity.booking.getPk().equals(
						booking.getPk())) {
			return;
		}
		// The incoming booking then becomes the displayed booking.
		booking.copyFrom(activity.booking);
		activity.booking = booking;
		// Phases 0 to 30 close the dialog, 40 to 60 leave it open, and 70 to 110 close it.
		// Unlisted phases do nothing.
		switch (newPhase) {
		case 0:
		case 10:
		case 15:
		case 20:
		case 30:
			AppLog.info("[TRIP DETAILS DIALOG ACTIVITY] Closing the dialog because of invalid state change, not an expected state for active booking. newPhase = "
					+ newPhase);
			activity.finish();
			break;
		case 40:
		case 45:
		case 50:
		case 55:
			AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] State changed, but nothing to be done here related to the change. newPhase = "
					+ newPhase);
			break;
		case 60:
			AppLog.info("[TRIP DETAILS DIALOG ACTIVITY] Ignoring the state change RATE, not an expected state because not implemented.");
			break;
		case 70:
		case 75:
		case 80:
			AppLog.info("[TRIP DETAILS DIALOG ACTIVITY] Ignoring non-expected state change, and closing the dialog");
		// Phases 70, 75 and 80 fall through to here, so they log both lines and also finish.
		case 81:
		case 100:
		case 110:
			AppLog.debug("[TRIP DETAILS DIALOG ACTIVITY] External source for active booking state change, newPhase ="
					+ newPhase);
			activity.finish();	
			break;
		}
	}

	/**
	 * Called when the task launched by the booking manager has started. Does
	 * nothing.
	 * 
	 * @param newPhase
	 *            the phase of the operation
	 */
	@Override
	public void onLoadingStarted(int newPhase) {
	}

	/**
	 * Called when the task launched by the booking manager has finished.
	 * 
	 * A task finishes when API call has either been executed successfully, or
	 * an error has occurred.
	 * 
	 * @param phase
	 *            the phase corresponding the the completed operation
	 */
	@Override
	public void onLoadingFinished(int phase) {
		// The UI unlocks only when none of the three requests is pending, so only the last one to
		// finish unlocks it.
		if (!activity.completeRequestPending
				&& !activity.updateRequestPending
				&& !activity.distDurRequestPending) {
			activity.unlockUi();
		}
	}

}
