package com.dorsavia.android.driver;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.state.BookingListener;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.ui.MapFragment;
import com.cylavik.toast.ToastTools;

import de.greenrobot.event.EventBus;

/**
 * Mirrors booking phase changes on the map and republishes each phase as a sticky EventBus event.
 */
class MainBookingListener implements BookingListener {

    final MainActivity mainActivity;

    MainBookingListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /** Listener implementation to respond to incoming booking state updates. */
    @Override
    public void onStateChanged(int state, BookingData bookingData) {
        
        // update map
        MapFragment mapFragment = (MapFragment) this.mainActivity.getSupportFragmentManager().findFragmentById(
                R.id.main_map_fragment);
        
        // Phases not listed here leave the map unchanged, but they still post the event and
        // refresh the controls.
        switch (state) {
            case 0:
                mapFragment.setBooking(null);
                break;
            case 10:
            case 15:
            case 60:
            case 70:
            case 75:
            case 80:
            case 81:
            case 100:
                mapFragment.setBooking(null);
                break;
                
            case 20:
            case 30:
            case 40:
                mapFragment.setBookingWithState(bookingData, state);
                // The camera mode is switched off only when tracking mode is not active.
                if (!this.mainActivity.mapTrackingMode) {
                    mapFragment.disableFollow();
                }
                break;

            case 50:
            case 55:
                mapFragment.setBookingWithState(bookingData, state);
                if (!this.mainActivity.mapTrackingMode) {
                    mapFragment.disableFollow();
                }
                break;
        }
        
        AppLog.info("[MAIN ACTIVITY] Booking phase new:" + Integer.toString(state));
        // A phase other than 0 with a null bookingData throws at getPk. The catch then skips the
        // event, and the controls are still refreshed.
        try {
            // the booking pk is sent for every phase but 0, which has no booking and sends ""
            BookingStatusEvent statusEvent = (state == 0 ? 
            		new BookingStatusEvent(state, "") : 
            		new BookingStatusEvent(state, bookingData.getPk()));
            // Because the event is sticky, subscribers that register later still receive the
            // latest phase.
            EventBus.getDefault().postSticky(statusEvent);
        } catch (NullPointerException e) {
            AppLog.debug("[MAIN ACTIVITY] Error null pointer exception ", e);
        }        

        // Refresh the controls panel.
        this.mainActivity.updateMapControls();
    }

    /** Listener implementation to respond to failed booking state update attempts. */
    @Override
    public void onStateChangeFailed(BookingData bookingData, String error) {
        // The error text from the manager is not shown; the driver sees a generic server error.
        ToastTools.showError(this.mainActivity.getString(R.string.generic_server_error));
    }

    @Override
    public void onLoadingStarted(int phase) {
    }

    @Override
    public void onLoadingFinished(int phase) {
    }

}
