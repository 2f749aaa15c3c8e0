package com.dorsavia.android.driver;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.event.DriverStatusEvent;
import com.dorsavia.android.driver.listener.DriverStateListener;
import com.cylavik.toast.ToastTools;

import de.greenrobot.event.EventBus;

/**
 * Refreshes the driver status UI for changes this activity requested, and publishes successful
 * status changes.
 */
class MainDriverStatusListener implements DriverStateListener {
    final MainActivity mainActivity;

    MainDriverStatusListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /** Listener implementation to respond to driver status state updates. */
    @Override
    public void onDriverStatusChanged(final int driverState, boolean success) {

        // Refresh the driver status UI.
        if (this.mainActivity.statusUpdatePending) {
            this.mainActivity.unlockUi();
            this.mainActivity.statusUpdatePending = false;
        }

        // Check the result.
        if (!success) {

            // Show a toast notification with the issue.
            ToastTools.showError(R.string.generic_server_error);

        } else {

        	// Posted only on success. Because it is sticky, later subscribers get the last
        	// confirmed status.
        	DriverStatusEvent statusEvent = new DriverStatusEvent(driverState);
            EventBus.getDefault().postSticky(statusEvent);
        }
    }
}
