package com.dorsavia.android.driver.listener;

import com.dorsavia.android.driver.model.DriverProfileData;

/**
 * Login state: 1 logging in, 2 logged in, 3 logging out, 4 logged out.
 */
public interface LoginStateListener {

    void onLoginStateChanged(DriverProfileData profile, int state);
}
