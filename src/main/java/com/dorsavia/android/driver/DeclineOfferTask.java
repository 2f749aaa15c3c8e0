/*
 * A raw AsyncTask. doInBackground sends the decline with the stored access token, the booking key,
 * the source and the seconds left. On the main thread, onPostExecute logs the status, dequeues the
 * booking from the activity's booking manager, unlocks the UI and finishes the activity.
 */
package com.dorsavia.android.driver;

import logging.AppLog;

import android.os.AsyncTask;

import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.DriverStateManager;

/**
 * Declines a booking offer in the background, then drops it from the queue and closes the offer
 * screen.
 */
public class DeclineOfferTask extends AsyncTask {

	final BookingOfferActivity activity;

	protected BookingData booking;
	protected String source;
	protected int timeRemaining;

	public DeclineOfferTask(BookingOfferActivity activity, BookingData booking,
			String source, int timeRemaining) {
		this.activity = activity;
		this.booking = booking;
		this.source = source;
		this.timeRemaining = timeRemaining;
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Starts as an empty response, so a failed call still hands onPostExecute an object to
		// read the status from rather than null.
		ApiResponse response = new ApiResponse();
		try {
			response = DriverApiHelper.getInstance(WebnetApplication.getInstance()).declineBooking(
					DriverStateManager.getInstance(WebnetApplication.getInstance()).getAccessToken(),
					booking.getPk(), source, timeRemaining);
		} catch (Exception e) {
			// A failure is logged only at debug level, and the empty response carries on.
			AppLog.debug("[BOOKING OFFER ACTIVITY] an Exception occured during the call to DeclineOffer", e);
		}
		return response;
	}

	@Override
	protected void onPostExecute(Object result) {
		AppLog.info("[BOOKING OFFER ACTIVITY] DeclineOffer - onPostExecute | Error Code "
				+ ((ApiResponse) result).getStatus() + ", source = " + source);
		// The offer is dropped whatever the server answered.
		activity.bookingManager.dequeueOffer(booking);
		activity.unlockUi();
		activity.finish();
	}
}
