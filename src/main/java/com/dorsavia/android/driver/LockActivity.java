/*
 * Shows a lock screen with one unlock button. The button reads the driver profile: with no
 * profile, or a pin mode of "NONE", the lock is dropped at once; otherwise PinActivity is started
 * under request code 1, with the profile in the "profile" extra. The result of that request
 * decides what happens next. RESULT_OK drops the lock and closes this screen, and any other result
 * leaves the lock up and runs the application's version check.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ActivityLauncher;

public class LockActivity extends BaseActivity implements OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.lock_activity);
		
		int[] clickListeners = new int[] {
				R.id.button_unlock
		};
				
		for (int i : clickListeners) {
			findViewById(i).setOnClickListener(this);
		}
	}
	
	/**
	 * Both this hook and keepScreenOn return false for the lock screen, which switches off
	 * whatever BaseActivity ties to them.
	 */
	@Override
	protected boolean isFixmeRequired() {
		return false;
	}
	
	@Override
	protected boolean keepScreenOn() {
		return false;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_unlock:
			Intent i = new Intent();
			DriverProfileData profileData = DriverStateManager.getInstance(WebnetApplication.getInstance()).getProfile();
			// A null profile is treated the same as pin mode "NONE", so the lock can be left
			// without a PIN when no profile is loaded.
			if (profileData == null || "NONE".equals(profileData.getPinMode())) {
				WebnetApplication.getInstance().hideLockScreen();
				finish();
			} else {
				i.putExtra("profile", profileData);
				ActivityLauncher.startActivityForResult(this, PinActivity.class, 1, i);
			}
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		// Request code 1 is the PinActivity request started in onClick; every other code goes to
		// the base class.
		case 1:
			switch (resultCode) {
			case Activity.RESULT_OK:
				WebnetApplication.getInstance().hideLockScreen();
				finish();
				break;
			default:
				WebnetApplication.getInstance().checkAppVersion(this);
				break;
			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
	
}
