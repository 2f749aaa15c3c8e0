/*
 * Acts only when the animation ends, hiding booking_updated_container with GONE so the notice no
 * longer takes layout space. The start and repeat callbacks do nothing.
 */
package com.dorsavia.android.driver;

import android.view.View;
import android.view.animation.Animation;

import com.fabe.android.driver.R;

/**
 * Hides the booking-updated notice when its fade-out ends.
 */
class BookingUpdatedAnimationListener implements Animation.AnimationListener {

	final BookingDetailsActivity activity;

	BookingUpdatedAnimationListener(BookingDetailsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onAnimationStart(Animation animation) {
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		activity.findViewById(R.id.booking_updated_container).setVisibility(View.GONE);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
	}
}
