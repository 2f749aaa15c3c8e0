/*
 * Re-syncs the driver's data for AppInfoFragment. onPreExecute locks the fragment's UI and shows
 * the content pane. The background step syncs offices and then imports active, completed and
 * cancelled bookings, stopping at the first failure. onReinitialized records and shows the outcome
 * and, on success, refreshes and rebuilds the active booking. In both cases it then unlocks the UI
 * and clears the fragment's reinitializing flag.
 */
package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.host.BookingPanelListener;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.EventData;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.dorsavia.android.driver.state.OfficeManager;
import com.cylavik.toast.ToastTools;

public class ReinitializeTask extends AsyncTask<Void, Void, Boolean> {

	protected BookingManager bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
	protected DriverProfileData driverProfile;
	
	final AppInfoFragment fragment;
	
    protected ReinitializeTask(AppInfoFragment fragment) {
		this.fragment = fragment;
		// The profile is read once here, and both sync steps use this same instance.
		this.driverProfile = DriverStateManager.getInstance(fragment.app).getProfile();
	}

	@Override
    protected void onPreExecute() {
        // The following cast needs a BookingPanelListener host, which AppInfoFragment enforces in
        // onAttach.
        fragment.lockUi(0);
        ((BookingPanelListener) fragment.parentActivity).showContentPane();
    }
    
    
    @Override
    protected Boolean doInBackground(Void... params) {
        return reinitializeInBackground();
    }
    
    
    /**
     * Returns false at the first failing step, so bookings are not imported when the office sync
     * returns null.
     */
    protected Boolean reinitializeInBackground() {
        
        // perform the sync
        
        // STEP 1: sync office data
        if (OfficeManager.getInstance(fragment.app).syncOffices(driverProfile, false) == null) {
            // failed ...
            return false;
        }
        
        // STEP 2: import active, completed, and cancelled bookings
        ApiResponse response = bookingManager.importBookings(
                driverProfile.getAccessToken(), 
                driverProfile, 
                "active,completed,cancelled", 
                true);
        // A null response and any status other than 1 are both treated as failure.
        if (response == null || response.getStatus() != 1) {
            // failed ...
            return false;
        }
        
        // all good
        return true;
    }
    
    @Override
    protected void onPostExecute(Boolean success) {
        onReinitialized(success);
    }
    
    
    protected void onReinitialized(Boolean success) {
        if (success) {
            // On success, listeners are notified of the refresh, notifications are cleared, and
            // then the active booking is cleared and restored, in that order.
            bookingManager.notifyBookingRefresh();
            // clear all notifications
            WebnetApplication.getBookingTimer().clearNotifications();
            // Clearing first means restoreActiveBooking starts without the previous active
            // booking.
            bookingManager.clearActiveBooking();
            bookingManager.restoreActiveBooking(driverProfile);
            EventData.log(R.string.event_log_app_reinitialization_success);
            ToastTools.showOk(R.string.event_log_app_reinitialization_success);
        } else {
        	EventData.log(R.string.event_log_app_reinitialization_failed);
            ToastTools.showError(R.string.event_log_app_reinitialization_failed);
        }
        
        // done ...
        if (fragment.isSafeToShowDialog()) {
        	// The back stack is popped only when isSafeToShowDialog allows it; otherwise the
        	// screen stays but is still unlocked.
        	fragment.getActivity().getSupportFragmentManager().popBackStack();
        }
        fragment.unlockUi();
        // The flag is reset last, after the UI is unlocked, so a new reinitialization can start
        // only once this one has finished its main-thread work.
        fragment.reinitializing.set(false);
    }
    
}
