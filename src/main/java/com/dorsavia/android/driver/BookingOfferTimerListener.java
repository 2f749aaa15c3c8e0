package com.dorsavia.android.driver;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.cylavik.widget.TimeoutListener;

import java.util.Locale;

/**
 * This is the timer listener of the booking offer. The purpose of this
 * listener is:
 * <ul>
 * <li>Provide visual feedback on the seconds left indicator.</li>
 * <li>Accept or decline the offer, depending on the booking mode, once the
 * timeout is reached.</li>
 * </ul>
 * 
 */
class BookingOfferTimerListener implements TimeoutListener {

	final BookingOfferActivity activity;

	BookingOfferTimerListener(BookingOfferActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onTimerStarted() {
		// nothing to do
	}

	/**
	 * Provides visual feedback on the seconds left until the timeout.
	 * 
	 * @param secsLeft
	 *            the seconds left until timeout
	 */
	@Override
	public void onTick(int secsLeft) {
		// prepare the text for the seconds left view and set it
		String txt = activity.getString(R.string.seconds_to_fmt);
		// Formatted with the default locale, for example 5 seconds left fills the seconds_to_fmt
		// pattern with 5.
		txt = String.format(Locale.getDefault(), txt, secsLeft);
		activity.secondsLeftView.setText(txt);
	}

	/**
	 * Called when the timeout is reached.
	 */
	@Override
	public void onTimeout() {
		final String source;
		// the booking mode decides what a timeout does
		switch (activity.bookingData.getBookingMode()) {
		case 0:
			source = "timeout-accept";
			activity.doAccept(source, 0);
			break;
		case 10:
			source = "timeout-decline";
			activity.doDecline(source, 0);
			break;
		default:
			AppLog.info("[BOOKING OFFER ACTIVITY] Unknown booking mode: "
					+ activity.bookingData.getBookingMode());
			source = "timeout-decline";
			activity.doDecline(source, 0);
		}
	}

}
