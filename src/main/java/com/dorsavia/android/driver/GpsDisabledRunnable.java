/*
 * Shows an attention dialog saying GPS is not enabled, with a settings button and a dismiss
 * button. Before showing it, the runnable sets the main activity's booking flag and asks the
 * booking manager whether a booking is active. That answer picks the dismiss label and is also
 * passed to the dismiss listener.
 */
package com.dorsavia.android.driver;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.state.BookingManager;
import common.DialogHelper;

class GpsDisabledRunnable implements Runnable {

    final MainActivity mainActivity;

    GpsDisabledRunnable(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void run() {
        // Set the booking flag
        this.mainActivity.bookingFlag = true;

        // Check phase and set string.
        BookingManager bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
        boolean inBooking = bookingManager.hasActiveBooking();
        
        GpsSettingsClickListener settingsListener = new GpsSettingsClickListener(this);
        GpsDismissClickListener dismissListener = new GpsDismissClickListener(this, inBooking);

        String logoutTitle = this.mainActivity.getString(R.string.dashboard_logout);
        // With an active booking the dismiss button reads OK; otherwise it shows the logout label.
        String dismissButtonTitle = inBooking ? this.mainActivity.getString(R.string.dialog_button_ok) : logoutTitle;

        DialogHelper.showDialog(this.mainActivity, this.mainActivity.getString(R.string.generic_dialog_attention_title),
                this.mainActivity.getString(R.string.system_error_gps_not_enabled), R.drawable.ic_error_indicator,
                this.mainActivity.getString(R.string.generic_settings), settingsListener, null, null, dismissButtonTitle, dismissListener);
    }
}
