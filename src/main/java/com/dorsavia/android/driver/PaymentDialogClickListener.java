package com.dorsavia.android.driver;

import android.content.Intent;
import android.view.View;

import com.dorsavia.android.driver.model.BookingData;

/**
 * OK button of the payment failed or delayed dialog: opens the booking's details, as the
 * notification for the same case does.
 */
class PaymentDialogClickListener implements View.OnClickListener {

	final MainActivity mainActivity;

	final BookingData booking;

	PaymentDialogClickListener(MainBookingUpdateListener listener, BookingData booking) {
		this.mainActivity = listener.mainActivity;
		this.booking = booking;
	}

	@Override
	public void onClick(View v) {
		Intent intent = new Intent(mainActivity, BookingDetailsActivity.class);
		intent.putExtra("booking_id", booking.getPk());
		intent.putExtra("request_code", 5);
		mainActivity.startActivityForResult(intent, 5);
	}
}
