package com.dorsavia.android.driver.fragment;

import android.os.Handler;
import android.view.View;

import com.dorsavia.android.driver.core.WebnetApplication;

/**
 * Refreshes the waiting counter every half second while the fragment is resumed. The colon blinks
 * while the timer runs; the digits blink while it is paused. Stops itself once the fragment is no
 * longer resumed, since onResume starts a new ticker each time.
 */
class TimerTicker implements Runnable {

	final BookingActiveOnTheWayFragment fragment;
	private final Handler handler = new Handler();
	private boolean running = false;
	private boolean blink = false;

	TimerTicker(BookingActiveOnTheWayFragment fragment) {
		this.fragment = fragment;
	}

	void start() {
		running = true;
		handler.postDelayed(this, 500);
	}

	void stop() {
		running = false;
		handler.removeCallbacks(this);
	}

	@Override
	public void run() {
		if (!running || !fragment.isResumed()) {
			stop();
			return;
		}
		blink = !blink;
		int blinkVisibility = blink ? View.INVISIBLE : View.VISIBLE;
		if (fragment.paused) {
			fragment.dotsView.setVisibility(View.VISIBLE);
			fragment.counterDigitsContainer.setVisibility(blinkVisibility);
		} else if (WebnetApplication.getBookingTimer().getState() == 1) {
			fragment.updateCounterText();
			fragment.counterDigitsContainer.setVisibility(View.VISIBLE);
			fragment.dotsView.setVisibility(blinkVisibility);
		}
		handler.postDelayed(this, 500);
	}
}
