/*
 * Paints the status bar of DriverStatusColorBarFragment whenever the driver status changes,
 * picking a color resource from the status code.
 */
package com.dorsavia.android.driver.fragment;

import android.widget.FrameLayout;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.listener.DriverStateListener;

class DriverStatusColorListener implements DriverStateListener {
	final DriverStatusColorBarFragment fragment;

	DriverStatusColorListener(DriverStatusColorBarFragment fragment) {
	    this.fragment = fragment;
	}
	
	@Override
	public void onDriverStatusChanged(int status, boolean isCached) {
		// Status updates can arrive while the fragment is detached or its activity is closing.
		// Both cases only log and return, because the view and resources used below need an
		// attached fragment.
		if (!fragment.isAdded()) {
			AppLog.warn(
					"[DRIVER STATUS COLOR BAR FRAGMENT] Fragment isAdded() == false");
			return;
		} else if (fragment.parentActivity == null
				|| fragment.parentActivity.isFinishing()) {
			AppLog.warn(
					"[DRIVER STATUS COLOR BAR FRAGMENT] isFinishing() == true");
			return;
		} else {
			int colorID;
			// * Driver status codes: available, on a break, end of shift, flag down
			switch (status) {
			case 1:
				colorID = R.color.driverStatusAvailable;
				break;
			case 2:
				colorID = R.color.driverStatusOnABreak;
				break;
			case 3:
				colorID = R.color.driverStatusEndOfShift;
				break;
			case 4:
				colorID = R.color.driverStatusFlagDown;
				break;
			// Any code outside 1 to 4, for example 0, gets the unknown color.
			default:
				colorID = R.color.unknown;
				break;
			}

			FrameLayout fl = ((FrameLayout) fragment.getView().findViewById(
					R.id.driver_status_color_bar_fragment_container));
			if (fl != null) {
				fl.setBackgroundColor(fragment.getResources()
						.getColor(colorID));
			} else {
				AppLog.warn(
						"[DRIVER STATUS COLOR BAR FRAGMENT] FrameLayout == null");		
			}
		}
	}
}
