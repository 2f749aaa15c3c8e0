/*
 * On each connectivity broadcast, sets MainActivity's static networkConnected flag from the active
 * network. It then asks the held activity to redraw its error icon, so the flag is set before the
 * icon reads it.
 */
package com.dorsavia.android.driver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows connectivity changes for the main screen's network-error icon.
 */
class ConnectivityReceiver extends BroadcastReceiver {

	final MainActivity mainActivity;

	ConnectivityReceiver(MainActivity mainActivity) {
		this.mainActivity = mainActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		NetworkInfo ni = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network counts as disconnected.
		MainActivity.networkConnected = ni != null ? ni.isConnected() : false;
		mainActivity.updateNetworkErrorIcon();
	}
}
