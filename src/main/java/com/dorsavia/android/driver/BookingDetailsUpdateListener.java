package com.dorsavia.android.driver;

import logging.AppLog;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.cylavik.toast.ToastTools;

import java.util.Locale;

/**
 * The update listener for the booking details activity.
 */
class BookingDetailsUpdateListener implements BookingUpdateListener {

	final BookingDetailsActivity activity;

	BookingDetailsUpdateListener(BookingDetailsActivity activity) {
		this.activity = activity;
	}

	/**
	 * Whenever a booking is updated, this is called. The booking that has been
	 * updated may not match the one displayed in the UI, hence we have to
	 * compare them in order to decide whether to update the UI display or not.
	 * 
	 * @param booking
	 *            the booking being updated
	 */
	@Override
	public void onBookingUpdated(BookingData booking) {
		// Logs the displayed booking's key, not the key of the incoming booking.
		AppLog.debug("[BOOKING DETAILS ACTIVITY] Booking "
				+ activity.booking.getBookingKey() + " updated");
		// check if booking has been changed, otherwise ignore
		if (activity.booking.getPk().equals(booking.getPk())) {
			// The updated instance replaces the displayed booking before the views are redrawn.
			activity.booking = booking;
			activity.updateViews();
			// The notice is shown only when no further update is pending. hideUpdateNoticeRunnable is
			// posted to run 4000 ms (4 s) later.
			if (!activity.bookingManager.isUpdatePending()) {
				// show the update notice and schedule its fade-out
				activity.findViewById(R.id.booking_updated_container).setVisibility(View.VISIBLE);
				activity.handler.postDelayed(activity.hideUpdateNoticeRunnable, 4000);
			}
			// Updates for other bookings leave the UI lock unchanged.
			activity.unlockUi();
		}
	}

	/**
	 * Whenever a booking is cancelled, this will be called. Let's check if the
	 * right booking has been updated by comparing the pks. In case the booking
	 * in the details view matches, then the activity is closed.
	 * 
	 * @param booking
	 *            the booking being cancelled
	 */
	@Override
	public void onBookingCompleted(BookingData booking) {
		// make sure to break the lock
		activity.unlockUi();
		// check if the right booking is being updated
		if (booking != null
				&& activity.booking.getPk().equals(booking.getPk())) {
			// the active booking being displayed has been cancelled.
			// close this activity.
			String msg = activity.getString(R.string.event_log_booking_handling_cancelled_by_office_fmt);
			// The toast uses the cancelled booking's key, formatted with the default locale.
			String key = booking.getBookingKey();
			msg = String.format(Locale.getDefault(), msg, key);
			ToastTools.showError(msg);
			// The activity finishes with RESULT_OK and an empty intent.
			activity.setResult(Activity.RESULT_OK, new Intent());
			activity.finish();
		}
	}

	/**
	 * Does nothing.
	 * 
	 * @param booking
	 *            the booking being ignored
	 */
	@Override
	public void onBookingInserted(BookingData booking) {
		// nothing to do
	}

	/**
	 * This is a noop. We simply do not care.
	 */
	@Override
	public void onBookingsDeleted() {
		// nothing to do
	}

	/**
	 * This is a noop. We simply do not care.
	 */
	@Override
	public void onBookingsRefreshed() {
		// nothing to do
	}

}
