package com.dorsavia.android.driver;

/**
 * Offer timer: one second after the offer's timeout it takes the timeout action, should the
 * button's countdown not have done so. Accept, decline and onDestroy remove it.
 */
class OfferTimerRunnable implements Runnable {

	final BookingOfferActivity activity;

	boolean started = false;

	OfferTimerRunnable(BookingOfferActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (!started) {
			started = true;
			activity.handler.postDelayed(this, (activity.bookingData.getTimeoutSeconds() + 1) * 1000L);
		} else if (!activity.clicked) {
			activity.buttonListener.onTimeout();
		}
	}
}
