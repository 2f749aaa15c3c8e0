package com.dorsavia.android.driver.fragment;

import com.dorsavia.android.driver.listener.LoginStateListener;
import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * Reloads the account list whenever the login state changes, so added accounts show up.
 */
class AccountListLoginStateListener implements LoginStateListener {

	final AccountListFragment fragment;

	AccountListLoginStateListener(AccountListFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onLoginStateChanged(DriverProfileData profile, int state) {
		fragment.reloadAccounts(true);
	}
}
