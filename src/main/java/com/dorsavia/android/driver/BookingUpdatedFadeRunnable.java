/*
 * Fades out the booking-updated notice container: each run loads a new fade-out animation,
 * attaches the activity's animation listener to it and starts it on that view.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.fabe.android.driver.R;

class BookingUpdatedFadeRunnable implements Runnable {

	final BookingDetailsActivity activity;

	BookingUpdatedFadeRunnable(BookingDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		Animation fade = AnimationUtils.loadAnimation(activity,
				R.anim.fade_out);
		fade.setAnimationListener(activity.animationListener);
		View v = activity.findViewById(R.id.booking_updated_container);
		v.startAnimation(fade);
	}

}
