/*
 * Runs the driver account screen: a profile list fragment, with sign-in and registration fragments
 * shown over it, reporting back through the AccountAddListener callbacks. Picking a profile runs a
 * GPS check, then a network check, then either a PIN screen or a direct login through
 * DriverStateManager. A login-state listener is registered with the state manager only between
 * onResume and onPause. On resume the UI is locked unless the manager's state is 4. The PIN screen
 * returns through onActivityResult under request code 1, which passes the returned profile to
 * switchToProfile.
 */
package com.dorsavia.android.driver;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.fragment.AccountAddFragment;
import com.dorsavia.android.driver.fragment.AccountListFragment;
import com.dorsavia.android.driver.fragment.AccountRegisterFragment;
import com.dorsavia.android.driver.listener.AccountAddListener;
import com.dorsavia.android.driver.listener.LoginStateListener;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ActivityLauncher;

import common.DialogHelper;

public class AccountsActivity extends BaseActivity implements AccountAddListener {

	//This listener will be registered into DriverStateManager
	protected LoginStateListener accountsListener = new AccountsLoginStateListener(this);
	
	//Set once the GPS disabled dialog has been shown
	boolean gpsDialogShown = false;
	
	@Override
	protected boolean keepScreenOn() {
		return false;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.accounts_activity);
		
		// The list is the base screen, and onAccountAdded pops the back stack to return to it
		// after a sign-in or registration fragment.
		showFragment(new AccountListFragment(), false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
		if (stateManager != null) {
			stateManager.addLoginStateListener(accountsListener);
			// Only state 4 unlocks the UI here; every other state shows the default lock.
			if (stateManager.getState() != 4) {
				lockUiDefault();				
			} else {
				unlockUi();
			}
		}
		
		// Runs on every resume, after the listener setup, not only when the activity is created.
		WebnetApplication.getInstance().checkAppVersion(this);
	}

	@Override
	protected void onPause() {
		DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
		if (stateManager != null) {
			// Paired with the registration in onResume, so the listener gets callbacks only while
			// this activity is in the foreground; the UI is unlocked as it leaves.
			stateManager.removeLoginStateListener(accountsListener);
			unlockUi();
		}
		super.onPause();
	}

	@Override
	public void onSignIn() {
		AccountAddFragment accountAddFragment = new AccountAddFragment();
		showFragment(accountAddFragment);
	}

	@Override
	public void onRegisterRequested() {
		AccountRegisterFragment accountRegisterFragment = new AccountRegisterFragment();
		showFragment(accountRegisterFragment);
	}

	/** A signed-in or registered account is stored: back to the profile list, which shows it. */
	@Override
	public void onAccountAdded(String username, boolean requirePin) {
		getSupportFragmentManager().popBackStack();
		unlockUi();
	}

	@Override
	public void onAccountSelected(Long profileId, Boolean requirePin) {		
		// Checks run in order and stop at the first failure, so a tap shows at most one dialog:
		// GPS off shows only the GPS dialog, and GPS on with no network shows only the connection
		// error.
		boolean gpsEnabled = DialogHelper.isGpsEnabled(this);
		
		// Count errors
		int errors = 0;
		
		if (!gpsEnabled) {
			showGpsDisabledDialog();
			// Inside this branch gpsEnabled is false, so this always adds 1, which makes the
			// network check below skip.
			errors += gpsEnabled ? 0 : 1;	// Increment errors count
		}
		
		//If there is no gps, don't do a system error
		if (errors == 0 && !isNetworkAvailable()){ 
			showErrorDialog(R.string.system_error_no_internet_connection);
			errors++;
		}
		
		if (errors == 0) {
			// When load returns null, nothing is shown and no login is attempted.
			DriverProfileData driverProfile = DriverProfileData.load(profileId);
			if (driverProfile != null) {
				// check if pin should be asked for the selected profile
				if (driverProfile.isPinSet()) {
					// requirePin only matters for a profile that has a PIN; false skips the PIN
					// screen and logs in at once.
					if (requirePin) {
						Intent data = new Intent();
						data.putExtra("profile", driverProfile);
						// Request code 1 is what onActivityResult matches to finish the login with
						// the profile the PIN screen sends back.
						ActivityLauncher.startActivityForResult(this, PinActivity.class, 1, data);
					} else {
						// No pin required. Just make driver logged in with selected profile.
						switchToProfile(driverProfile);
					}
				} else {
					// A profile without a PIN logs in directly, whatever requirePin says.
					switchToProfile(driverProfile);
				}
			}
		}
	}
	
	protected boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = connectivityManager.getActiveNetworkInfo();
		// No active network gives null and so false; a connection that is still connecting counts
		// as available.
		return netInfo != null && netInfo.isConnectedOrConnecting();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 1: {
				switch (resultCode) {
					// re-login after pin is entered
					case RESULT_OK: {
						// Only RESULT_OK continues; any other result code from the PIN screen
						// leaves the driver on the list without logging in.
						switchToProfile((DriverProfileData) data.getExtras().getParcelable("profile"));
						break;
					}
				}
				break;
			}
			default: {
				super.onActivityResult(requestCode, resultCode, data);
				break;
			}
		}
	}
	
	/**
	 * Login is only tried while the state manager reports logged out; otherwise the call is
	 * ignored. The UI locks only if doLogin() returns true.
	 */
	public void switchToProfile(DriverProfileData profile) {
		DriverStateManager stateManager = DriverStateManager.getInstance(WebnetApplication.getInstance());
		BookingManager bookingManager = BookingManager.getInstance(WebnetApplication.getInstance());
		if (stateManager != null && stateManager.isLoggedOut()) {
			if (stateManager.doLogin(profile, bookingManager)) {
				lockUiDefault();
			}
		}
	}
	
	public void showGpsDisabledDialog() {
		// The flag is set before the dialog is built, each time this method runs.
		gpsDialogShown = true;
		
	    String title = getString(R.string.generic_dialog_attention_title);
	    String message = getString(R.string.system_error_gps_not_enabled);
	    
	    int iconId = R.drawable.ic_error_indicator;
	    
	    String positiveText = getString(R.string.generic_settings);
	    GpsSettingsClickListener gpsClickListener = new GpsSettingsClickListener(this);
	    
	    String negativeText = getString(R.string.dialog_button_cancel);
	    GpsCancelClickListener cancelClickListener = new GpsCancelClickListener(this);
	    
		// The settings button and the cancel button each get their own listener built around this
		// activity.
		DialogHelper.showDialog(this, title, message, iconId, positiveText, gpsClickListener, null, null, negativeText, cancelClickListener);
	}
	
}
