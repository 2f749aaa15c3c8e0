package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;

/**
 * Keeps the payment summary on the active booking, and ends the wait for the completion request
 * (phase 100) once it has finished or failed.
 */
class PaymentSummaryPhaseListener implements BookingListener {

	final BookingPaymentSummaryFragment fragment;

	PaymentSummaryPhaseListener(BookingPaymentSummaryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onStateChanged(int phase, BookingData activeBooking) {
		if (activeBooking != null) {
			fragment.booking = activeBooking;
			fragment.updatePaymentViews();
		}
	}

	@Override
	public void onStateChangeFailed(BookingData activeBooking, String message) {
		endCompleteRequest();
	}

	// Not handled in this class
	@Override
	public void onLoadingStarted(int phase) {
	}

	@Override
	public void onLoadingFinished(int phase) {
		endCompleteRequest();
	}

	private void endCompleteRequest() {
		if (fragment.completeRequestPending) {
			fragment.completeRequestPending = false;
			fragment.unlockUi();
		}
	}
}
