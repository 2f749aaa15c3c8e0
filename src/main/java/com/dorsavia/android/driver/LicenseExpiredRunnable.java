/*
 * Shows a license-expired dialog with a single OK button wired to the given listener, but only
 * while the application is not marked active.
 */
package com.dorsavia.android.driver;

import android.content.DialogInterface;

import common.DialogHelper;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;

class LicenseExpiredRunnable implements Runnable {

    final MainActivity mainActivity;

    final DialogInterface.OnClickListener listener;

    LicenseExpiredRunnable(MainActivity mainActivity, DialogInterface.OnClickListener listener) {
        this.mainActivity = mainActivity;
        this.listener = listener;
    }

    @Override
    public void run() {
        // Prevent license dialog from opening multiple times
        if (!WebnetApplication.getInstance().isActive()) {
            // Show a dialog notification.
            DialogHelper.showDialog(this.mainActivity, this.mainActivity.getString(R.string.generic_dialog_attention_title),
                    this.mainActivity.getString(R.string.warning_license_expired), R.drawable.ic_error_indicator,
                    this.mainActivity.getString(R.string.editor_button_ok), this.listener, null, null, null, null);

            // Setting the flag after showing the dialog makes later runs skip it while the flag
            // stays true, so repeated posts open only one dialog.
            WebnetApplication.getInstance().setActive(true);
        }
    }
}
