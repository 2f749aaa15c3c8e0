/*
 * Maps a driver state code to an icon, a label and a text color, and applies them to the status
 * button and status text of the action bar fragment. The listener keeps the fragment it updates
 * and looks its views up again on every callback, so the update only takes effect while that
 * fragment has a view.
 */
package com.dorsavia.android.driver.fragment;

import android.widget.ImageView;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.listener.DriverStateListener;
import logging.AppLog;

class ActionBarStatusListener implements DriverStateListener {
	/**
	 * Used only for its view and resources; it is never cleared, so the listener keeps this
	 * fragment reachable.
	 */
	final MainMapActionBarFragment fragment;
	
	ActionBarStatusListener(MainMapActionBarFragment fragment) {
		this.fragment = fragment;
	}
	
	@Override
	public void onDriverStatusChanged(int state, boolean success) {
		int drawableRes;
		int stringRes;
		int colorRes;
		
		// Every branch sets all three resources, so the views below never get an unset value; any
		// code other than 1 to 4 goes to the default.
		switch (state) {
		case 4:
			drawableRes = R.drawable.driver_status_icon_flag_down_normal;
			stringRes = R.string.driver_status_flag_down;
			colorRes = R.color.buttonRedDark;
			break;
		case 1:
			drawableRes = R.drawable.driver_status_icon_available_normal;
			stringRes = R.string.driver_status_available;
			colorRes = R.color.buttonGreenDark;
			break;
		case 2:
			drawableRes = R.drawable.driver_status_icon_on_a_break_normal;
			stringRes = R.string.driver_status_on_a_break;
			colorRes = R.color.buttonOrangeDark;
			break;
		case 3:
			drawableRes = R.drawable.driver_status_icon_end_of_shift_normal;
			stringRes = R.string.driver_status_going_home;
			colorRes = R.color.buttonBlueDark;
			break;
		// Unknown codes still update the UI, with the launcher icon, a generic label and the red
		// color. The success flag appears only in this log line.
		default:
			AppLog.warn(
					"[MAIN MAP ACTION BAR FRAGMENT] Unknown driver state: " + 
					state + ", success = " + success);
			drawableRes = R.drawable.ic_launcher;
			stringRes = R.string.generic_unknown; 
			colorRes = R.color.buttonRedDark;
			break;
		}
		
		// If the fragment has no view yet or the views can't be found, the NullPointerException is
		// caught and logged, and the views keep their previous state.
		try {
			ImageView statusButtonImage = ((ImageView) fragment.getView().findViewById(R.id.button_status));
			statusButtonImage.setImageResource(drawableRes);
			
			TextView statusTextView = ((TextView) fragment.getView().findViewById(R.id.status));
			statusTextView.setText(stringRes);
			statusTextView.setTextColor(fragment.getResources().getColor(colorRes));
			
		} catch(NullPointerException e) {
			AppLog.error("[MAIN MAP ACTION BAR FRAGMENT] Error ressources not found ", e);
		}
	}
}
