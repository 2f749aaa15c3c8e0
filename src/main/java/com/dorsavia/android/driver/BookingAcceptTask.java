package com.dorsavia.android.driver;

import logging.AppLog;

import android.content.Intent;
import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.EventData;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.ToastTools;

/**
 * Accepts a booking offer in the background. On success it assigns and stores the booking, and
 * opens its details when no booking is active.
 */
public class BookingAcceptTask extends AsyncTask {

	final BookingOfferActivity activity;

	protected BookingData booking;
	protected int timeRemaining;
	protected String source;

	public BookingAcceptTask(BookingOfferActivity activity, BookingData booking,
			String source, int timeRemaining) {
		this.activity = activity;
		this.booking = booking;
		this.source = source;
		this.timeRemaining = timeRemaining;
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// The params are not used by acceptOffer.
		return acceptOffer();
	}

	@Override
	protected void onPostExecute(Object result) {
		onAcceptResult((ApiResponse) result);
	}

	/**
	 * Contacts the API to accepts an offer.
	 * 
	 * @return the response of the acceptance operation
	 */
	protected ApiResponse acceptOffer(Void... params) {
		AppLog.info("[BOOKING OFFER ACTIVITY] Calling AcceptOffer - background thread");
		// Returned unchanged when the API call throws, in which case the offer has already been
		// dequeued.
		ApiResponse response = new ApiResponse();
		// try to accept the booking offer
		final DriverApiHelper api = DriverApiHelper
				.getInstance(WebnetApplication.getInstance());

		try {
			final DriverStateManager stateManager = DriverStateManager
					.getInstance(WebnetApplication.getInstance());
			response = api.acceptBooking(stateManager.getAccessToken(), booking.getPk(),
					source, timeRemaining);
		} catch (Exception e) {
			// On an exception the offer is dequeued here, on the background thread.
			BookingManager.getInstance(WebnetApplication.getInstance()).dequeueOffer(
					booking);
			AppLog.debug("[BOOKING OFFER ACTIVITY] an Exception occured during the call to AcceptOffer", e);
		}
		return response;
	}

	/**
	 * Shows the result of the accepting operation and takes appropriate actions
	 * accordingly.
	 * 
	 * @param response
	 *            the response of the operation
	 */
	protected void onAcceptResult(ApiResponse response) {
		AppLog.info("[BOOKING OFFER ACTIVITY] Calling AcceptOffer - onPostExecute  | Error Code "
				+ Integer.toString(response.getStatus()));
		if (response.getStatus() == 1) {
			AppLog.info("[BOOKING OFFER ACTIVITY] Calling AcceptOffer - PostExecute - OK branch ");
			// assign the booking to this driver
			booking.setDriverLocalId(activity.driverProfile.getLocalId());
			// The phase is set to 15 before updateBooking, so the stored booking carries it.
			booking.setBookingPhase(15, false);
			// store the booking that we have just successfully accepted
			activity.bookingManager.updateBooking(booking, false);
			// prepare and log accept event
			final String msg = activity.getString(R.string.event_log_booking_new_accepted_success_fmt,
					booking.getBookingKey(), source);

			EventData.log(msg);
			// The details screen opens only when no booking is active, and the offer screen
			// finishes either way.
			if (!BookingManager.getInstance(WebnetApplication.getInstance()).hasActiveBooking()) {
				// there is no active booking. Start the active booking activity
				Intent intent = new Intent(activity, BookingDetailsActivity.class);
				// send booking primary key
				intent.putExtra("booking_id", booking.getPk());
				// start the activity
				ActivityLauncher.startActivity(activity, intent);
			} else {
				AppLog.debug("[BOOKING OFFER ACTIVITY] Active booking running, not showing the BookingDetailsActivity");
			}
			activity.finish();

		} else {
			// log error and show the toast. abandon.
			String msg = activity.getString(R.string.event_log_booking_new_accepted_failed_fmt,
					booking.getBookingKey(), source);
			EventData.log(msg);
			// This fixed English text replaces the logged message for the toast.
			msg = "Accept booking failed! Please check network coverage. ";
			ToastTools.showError(msg);
			// On failure, clicked is reset and the offer dequeued. The screen stays open unless
			// the accept came from the timeout.
			activity.clicked = false;
			activity.bookingManager.dequeueOffer(booking);
			if ("timeout-accept".equals(source)) {
				activity.finish();
			}
		}
		// Unlocks on both paths, including after finish.
		activity.unlockUi();
	}

}
