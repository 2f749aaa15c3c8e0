package com.dorsavia.android.driver;

import com.dorsavia.android.driver.listener.LoginStateListener;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.cylavik.toast.ActivityLauncher;

/**
 * Login state for the accounts screen: logged out (4) unlocks the UI, logged in (2) opens the
 * main screen. Other states keep the UI locked.
 */
class AccountsLoginStateListener implements LoginStateListener {

	final AccountsActivity activity;

	AccountsLoginStateListener(AccountsActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onLoginStateChanged(DriverProfileData profile, int state) {
		switch (state) {
		case 2:
			ActivityLauncher.startActivity(activity, MainActivity.class);
			activity.finish();
			break;
		case 4:
			activity.unlockUi();
			break;
		}
	}
}
