package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingUpdateListener;

/**
 * Redraws the payment summary when its booking is updated.
 */
class PaymentSummaryActionListener implements BookingUpdateListener {

	final BookingPaymentSummaryFragment fragment;

	PaymentSummaryActionListener(BookingPaymentSummaryFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onBookingUpdated(BookingData booking) {
		if (booking != null && fragment.booking != null && booking.getPk().equals(fragment.booking.getPk())) {
			fragment.booking = booking;
			fragment.updatePaymentViews();
		}
	}

	// Not handled in this class
	@Override
	public void onBookingInserted(BookingData booking) {
	}

	// Not handled in this class
	@Override
	public void onBookingCompleted(BookingData booking) {
	}

	// Not handled in this class
	@Override
	public void onBookingsDeleted() {
	}

	// Not handled in this class
	@Override
	public void onBookingsRefreshed() {
	}
}
