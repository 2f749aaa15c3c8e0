/*
 * Runs the splash screen's start checks on a device set up by MainTestBase. When the checks pass,
 * the splash finishes and hands over to the main screen, which opens the accounts screen with no
 * account listed. With no Google account, and then with no network, the splash stays open and
 * shows the matching error dialog.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;

import com.fabe.android.driver.R;

import org.junit.Test;

public class SplashTest extends MainTestBase {

    @Test
    public void startChecksLeadToAccounts() throws Exception {
        final Activity splash = start(new Intent(app, SplashActivity.class));
        waitFor(() -> splash.isFinishing());
        follow(MainActivity.class);
        Activity accounts = follow(AccountsActivity.class);
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.button_sign_in).getVisibility());
        assertEquals(View.VISIBLE, accounts.findViewById(R.id.list_empty_container).getVisibility());
    }

    @Test
    public void failedCheckShowsItsError() throws Exception {
        // With no account on the device, the first check fails.
        shadowOf(AccountManager.get(app)).removeAllAccounts();
        Activity splash = start(new Intent(app, SplashActivity.class));
        runFor(300);
        assertTrue(dialogs().contains(app.getString(R.string.system_error_no_google_account)));
        shadowOf((ConnectivityManager) app.getSystemService("connectivity")).setActiveNetworkInfo(null);
        // This start, run after setUpDevice with no active network, reports the missing
        // connection.
        setUpDevice();
        start(new Intent(app, SplashActivity.class));
        runFor(300);
        assertTrue(dialogs().contains(app.getString(R.string.system_error_no_internet_connection)));
        // On a failed check the splash stays open and starts nothing.
        assertFalse(splash.isFinishing());
        assertNull(nextStartedActivity());
    }
}
