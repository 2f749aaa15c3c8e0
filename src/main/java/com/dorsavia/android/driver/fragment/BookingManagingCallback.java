/*
 * Bridges BookingManager listener events to a BookingActiveManagingFragment. State changes are
 * forwarded to the fragment's onPhaseChanged while its UI is locked. A failed change shows a
 * generic server error toast, and loading start and finish events are ignored.
 */
package com.dorsavia.android.driver.fragment;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.state.BookingListener;
import com.cylavik.toast.ToastTools;

class BookingManagingCallback implements BookingListener {

    final BookingActiveManagingFragment fragment;

    BookingManagingCallback(BookingActiveManagingFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onLoadingStarted(int phase) {
        // -- noop
    }

    @Override
    public void onLoadingFinished(int phase) {
        // -- noop
    }

    @Override
    public void onStateChanged(int phase, BookingData newBookingData) {
    	
    	// The lock wraps the phase update; if onPhaseChanged throws, unlockUi below is not
    	// reached.
    	fragment.lockUiDefault();
    	
        fragment.onPhaseChanged(newBookingData, phase);
        
        fragment.unlockUi();
    }

    @Override
    public void onStateChangeFailed(BookingData data, String errorMsg) {
        // The server's errorMsg is not shown; the user sees only the generic error string.
        ToastTools.showError(fragment.getString(R.string.generic_server_error));
    }

}
