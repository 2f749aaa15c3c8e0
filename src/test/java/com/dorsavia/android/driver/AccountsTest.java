/*
 * Drives the accounts screen under Robolectric: signing in, registering, and picking a stored
 * account. A picked account must pass the GPS and network checks and a PIN screen before the main
 * screen starts. Helpers fill the forms by view id and run the looper for 100 ms after each step.
 * Results are read from the list rows, the dialogs shown and the test server's stored state.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ListView;

import com.fabe.android.driver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowListView;

public class AccountsTest extends MainTestBase {

    Activity accounts;

    /** The account list, or null while another form covers it. */
    ShadowListView list() {
        // The list is looked up again on every call because it is only present while no form
        // covers it.
        ListView l = (ListView) accounts.findViewById(R.id.list);
        if (l != null) {
            // populateItems builds the adapter's row views, which findIndexOfItemContainingText
            // searches.
            shadowOf(l).populateItems();
        }
        return l == null ? null : shadowOf(l);
    }

    boolean listed(String name) {
        // Only a match in the first row counts; the same name at index 1 would fail the check.
        return list() != null && list().findIndexOfItemContainingText(name) == 0;
    }

    /**
     * Both PIN fields get the same value, so each test varies only the password and the PIN
     * itself.
     */
    void signIn(String password, String pin) throws Exception {
        accounts = start(new Intent(app, AccountsActivity.class));
        click(accounts, R.id.button_sign_in);
        // Gives the sign-in form time to appear before typing into it.
        runFor(100);
        type(accounts, R.id.login, "driver1");
        type(accounts, R.id.password, password);
        type(accounts, R.id.pin1, pin);
        type(accounts, R.id.pin2, pin);
        click(accounts, R.id.button_ok);
        runFor(100);
    }

    @Test
    public void signInStoresAndListsAccount() throws Exception {
        signIn("secret1", "1234");
        waitFor(() -> listed("Dana Driver"));
    }

    @Test
    public void signInErrors() throws Exception {
        // A three-digit PIN brings up the missing-PIN dialog.
        signIn("secret1", "123");
        assertTrue(dialogs().contains(app.getString(R.string.account_add_pin_missing)));
        signIn("wrong", "1234");
        // The wrong password gets the server's own message, which arrives later, so the test waits
        // for it instead of checking once.
        waitFor(() -> dialogs().contains("invalid username or password"));
    }

    void register(String email, String password2) throws Exception {
        accounts = start(new Intent(app, AccountsActivity.class));
        // Registration is offered only in demo mode; there the button calls the host as here.
        assertEquals(View.GONE, accounts.findViewById(R.id.button_register).getVisibility());
        ((AccountsActivity) accounts).onRegisterRequested();
        // Lets the registration form appear before its fields are filled.
        runFor(100);
        type(accounts, R.id.login, "newdriver");
        type(accounts, R.id.email, email);
        type(accounts, R.id.phone, "+15550199");
        type(accounts, R.id.password1, "pass1");
        type(accounts, R.id.password2, password2);
        click(accounts, R.id.checkbox_disable_pin, R.id.button_register);
        runFor(100);
    }

    @Test
    public void registerStoresAndListsAccount() throws Exception {
        register("new@example.com", "pass1");
        waitFor(() -> listed("newdriver"));
        // The new user must also appear in the server's stored state, not only in the local list.
        assertTrue(server.getState().toString().contains("\"username\":\"newdriver\""));
    }

    @Test
    public void registerBadFieldsShowErrors() throws Exception {
        // "a@b" fails the email check even though both passwords match.
        register("a@b", "pass1");
        assertTrue(dialogs().contains(app.getString(R.string.register_form_dialog_error_email)));
        // A valid address with pass2 against pass1 leaves only the password check to fail.
        register("new@example.com", "pass2");
        assertTrue(dialogs().contains(app.getString(R.string.register_form_dialog_error_password_verification)));
    }

    @Test
    public void pickAccountWithPinLogsIn() throws Exception {
        // Registers for push and stores an account with PIN 4321, so there is a list row to pick.
        registerGcm();
        addAccount("4321");
        accounts = start(new Intent(app, AccountsActivity.class));
        LocationManager lm = (LocationManager) app.getSystemService("location");
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService("connectivity");
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With GPS off, the first pick stops at the GPS dialog.
        shadowOf(lm).setProviderEnabled("gps", false);
        list().performItemClick(0);
        assertTrue(dialogs().contains(app.getString(R.string.system_error_gps_not_enabled)));
        shadowOf(lm).setProviderEnabled("gps", true);
        // A null active network stands for no connection; GPS is back on, so the network check is
        // reached.
        shadowOf(cm).setActiveNetworkInfo(null);
        list().performItemClick(0);
        runFor(100);
        assertTrue(dialogs().contains(app.getString(R.string.system_error_no_internet_connection)));
        // The saved network info is put back, so the third pick gets through to the PIN screen.
        shadowOf(cm).setActiveNetworkInfo(network);
        list().performItemClick(0);
        // The PIN screen is started by intent, so the test launches it from the recorded intent.
        Intent pinIntent = nextStartedActivity();
        Activity pin = start(pinIntent);
        // 1234 does not match the stored 4321, so the wrong-PIN dialog appears.
        click(pin, R.id.button_1, R.id.button_2, R.id.button_3, R.id.button_4, R.id.button_ok);
        runFor(100);
        assertTrue(dialogs().contains(app.getString(R.string.pin_wrong_pin_message)));
        click(pin, R.id.button_4, R.id.button_3, R.id.button_2, R.id.button_1, R.id.button_ok);
        // The PIN screen's result is delivered to the accounts screen by hand, because Robolectric
        // does not pass it back on its own.
        shadowOf(accounts).receiveResult(pinIntent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        // The accounts screen finishes once it accepts the result, and the next activity it
        // started must be the main screen.
        waitFor(() -> accounts.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }
}
