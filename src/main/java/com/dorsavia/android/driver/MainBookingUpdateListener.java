/*
 * Reacts to booking updates from the booking manager by showing a payment dialog on the main
 * activity for two booking phases. Null bookings and PayPal bookings return before anything is
 * logged or shown. The other listener callbacks are empty.
 */
package com.dorsavia.android.driver;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.state.BookingUpdateListener;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.PAYMENT_METHOD;
import com.dorsavia.android.driver.util.BookingPhaseNames;

class MainBookingUpdateListener implements BookingUpdateListener {
    final MainActivity mainActivity;

    MainBookingUpdateListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onBookingUpdated(BookingData bookingObject) {

        // A null update carries nothing to show, so it is ignored.
        if (bookingObject == null) {
            return;
        }

        // PayPal bookings return before the log line, so their updates leave no trace here.
        if (bookingObject.getPaymentMethod().equals(PAYMENT_METHOD.PAYPAL)) {
            // don't show dialogs for PayPal bookings
            return;
        }

        AppLog.info("[MAIN ACTIVITY] Received an updated booking '" + bookingObject.getBookingKey() + "' at state "
                + BookingPhaseNames.getName(bookingObject.getBookingPhase()));

        // One listener is built per update and bound to this booking, so a dialog's button acts on
        // the booking that raised it.
        PaymentDialogClickListener paymentDialogClickListener = new PaymentDialogClickListener(this, bookingObject);

        // Phase 110 shows the payment-failed dialog and phase 55 the processing-delayed dialog.
        // Any other phase shows nothing. Both dialogs use dialog id 1 and an OK button.
        if (bookingObject.getBookingPhase() == 110) {
            this.mainActivity.createDialog(1, 
                    this.mainActivity.getString(R.string.booking_payment_failed), 
                    this.mainActivity.getString(R.string.booking_payment_failed_suggestion), 
                    this.mainActivity.getString(R.string.dialog_button_ok), 
                    paymentDialogClickListener 
            );
        } else if (bookingObject.getBookingPhase() == 55) {
            this.mainActivity.createDialog(1,
                    this.mainActivity.getString(R.string.booking_payment_payment_processing_delayed),
                    this.mainActivity.getString(R.string.booking_payment_payment_processing_delayed_suggestion),
                    this.mainActivity.getString(R.string.dialog_button_ok),
                    paymentDialogClickListener
            );
        }
    }

    // Not handled in this class
    @Override
    public void onBookingInserted(BookingData bookingData) {
    }

    // Not handled in this class
    @Override
    public void onBookingCompleted(BookingData bookingData) {
    }

    // Not handled in this class    
    @Override
    public void onBookingsRefreshed() {
    }

    // Not handled in this class
    @Override
    public void onBookingsDeleted() {
    }

}
