package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cylavik.toast.ActivityLauncher;

/**
 * Target of the status notification: sends the driver on to the main screen, which itself sends
 * a driver who is not signed in to the accounts screen.
 */
public class RedirectorActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = new Intent(this, MainActivity.class);
		// A main screen that already runs is brought forward instead of a second one being started.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ActivityLauncher.startActivity(this, intent);
		finish();
	}
}
