/*
 * Exercises the main screen against the fake server's state: side menus and driver status, a
 * failing status request, the network error icon, the tablet layout, locking with and without a
 * PIN, refusals while a booking is active, the menu screens and the dialogs shown at start. The
 * helpers read and change the server's JSON directly, so a test can set the driver or booking
 * before signing in and afterwards check what the app sent. main() signs in and then starts the
 * activity; any change the app must see at sign-in has to come before that call. Steps that wait
 * on asynchronous work use waitFor or runFor before asserting.
 */
package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.fragment.*;
import com.dorsavia.android.driver.service.CoreService;
import com.dorsavia.android.driver.state.DriverStateManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

public class MainScreenTest extends MainTestBase {

    MainActivity main;

    void main() throws Exception {
        signIn();
        main = (MainActivity) start(new Intent(app, MainActivity.class));
    }

    /**
     * Reads the status label inside the action bar fragment, not the status menu.
     */
    String status() {
        View bar = main.getSupportFragmentManager().findFragmentById(R.id.main_map_action_bar_fragment).getView();
        return ((TextView) bar.findViewById(R.id.status)).getText().toString();
    }

    int statusMenu() {
        return main.findViewById(R.id.driver_status_menu).getVisibility();
    }

    /**
     * The returned object is the server's state itself, so puts change what the server holds and
     * reads show what the app last sent.
     */
    JSONObject driver() throws Exception {
        return server.getState().getJSONArray("drivers").getJSONObject(0);
    }

    /**
     * Always the second booking: its status is set as a side effect, and the object is returned
     * for further changes.
     */
    JSONObject booking(String status) throws Exception {
        return server.getState().getJSONArray("bookings").getJSONObject(1).put("current_status", status);
    }

    /** The server's state outlives a test: each starts from the seed's driver and booking. */
    @Before
    public void seed() throws Exception {
        // A licence date in the future keeps away the expired-licence warning that
        // mainScreenDialogs provokes with a past date.
        driver().put("status", 1).put("license_expiry", "2030-12-31T00:00:00Z");
        booking("confirmed");
    }

    @Test
    public void mapMenusAndDriverStatus() throws Exception {
        main();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_map_fragment) instanceof MainMapFragment);
        click(main, R.id.left_menu_drag_handle);
        assertTrue(main.slidingMenu.isMenuShowing());
        click(main, R.id.right_menu_drag_handle);
        assertTrue(main.slidingMenu.isSecondaryMenuShowing());
        assertEquals("Available", status());
        assertEquals(1, driver().getInt("status"));
        click(main, R.id.button_status);
        assertEquals(View.VISIBLE, statusMenu());
        click(main, R.id.button_driver_on_a_break);
        waitFor(() -> "On a break".equals(status()));
        assertEquals(View.GONE, statusMenu());
        // The server's status went from 1 while "Available" was shown to 2 after "On a break" was
        // chosen.
        assertEquals(2, driver().getInt("status"));
        View bar = main.findViewById(R.id.driver_status_color_bar_fragment_container);
        assertEquals(main.getResources().getColor(R.color.driverStatusOnABreak), ((ColorDrawable) bar.getBackground()).getColor());
        Intent service = null;
        // Drains the services started so far, keeping the last one in service.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; service = i) {
        }
        // Running CoreService with that intent posts notification 1, whose title follows the
        // driver status.
        Robolectric.buildService(CoreService.class, service).create().startCommand(0, 1);
        NotificationManager nm = (NotificationManager) app.getSystemService("notification");
        Notification n = shadowOf(nm).getNotification(1);
        assertEquals("On a break", shadowOf(n).getContentTitle());
        // The screen the notification's intent opens starts MainActivity in turn.
        start(shadowOf(n.contentIntent).getSavedIntent());
        assertEquals(MainActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void statusErrorAndBack() throws Exception {
        main();
        // The status request fails with 500 here, and 0 turns the failure off again; afterwards
        // neither the label nor the server's status has changed.
        server.fail("/driver/status", 500);
        click(main, R.id.button_status, R.id.button_driver_end_of_shift);
        waitFor(() -> toast().equals(app.getString(R.string.generic_server_error)));
        server.fail("/driver/status", 0);
        assertEquals("Available", status());
        assertEquals(1, driver().getInt("status"));
        // Back closes the open status menu.
        click(main, R.id.button_status);
        main.onBackPressed();
        assertEquals(View.GONE, statusMenu());
    }

    @Test
    public void networkErrorIcon() throws Exception {
        main();
        View icon = main.findViewById(R.id.icon_network_error);
        assertEquals(View.GONE, icon.getVisibility());
        // A null active network alone is not enough; the connectivity broadcast makes the app
        // check again and show the icon.
        shadowOf((ConnectivityManager) app.getSystemService("connectivity")).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        runFor(100);
        assertEquals(View.VISIBLE, icon.getVisibility());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void tabletHasLeftMenuAndBookingList() throws Exception {
        main();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.booking_list_fragment) instanceof BookingListContainerFragment);
        assertNull(main.findViewById(R.id.right_menu_drag_handle));
        click(main, R.id.left_menu_drag_handle);
        assertTrue(main.slidingMenu.isMenuShowing());
    }

    /**
     * Taps lock, follows to LockActivity and presses unlock, returning the lock screen so the
     * caller can check whether it finished.
     */
    Activity lockAndUnlock() throws Exception {
        click(main, R.id.button_lock);
        Activity lock = follow(LockActivity.class);
        assertTrue(app.isLockShown());
        click(lock, R.id.button_unlock);
        return lock;
    }

    @Test
    public void lockUnlocksWithAndWithoutPin() throws Exception {
        main();
        Activity lock = lockAndUnlock();
        assertTrue(lock.isFinishing());
        assertFalse(app.isLockShown());
        // With a PIN set, unlock starts a PIN screen instead of finishing, and the lock stays
        // shown until that screen's result arrives.
        DriverStateManager.getInstance(app).getProfile().setPin("4321");
        lock = lockAndUnlock();
        Intent pinIntent = nextStartedActivity();
        Activity pin = start(pinIntent);
        // Tapping 4, 3, 2, 1 and OK enters the "4321" set above.
        click(pin, R.id.button_4, R.id.button_3, R.id.button_2, R.id.button_1, R.id.button_ok);
        assertTrue(app.isLockShown());
        // Robolectric does not deliver results between activities, so the PIN screen's result is
        // handed to the lock screen by hand.
        shadowOf(lock).receiveResult(pinIntent, shadowOf(pin).getResultCode(), shadowOf(pin).getResultIntent());
        assertTrue(lock.isFinishing());
        assertFalse(app.isLockShown());
    }

    @Test
    public void activeBookingRefusesStatusAndLogoutUntilForced() throws Exception {
        // Set before main() so the signed-in app already sees an active booking.
        booking("on_way_to_job");
        main();
        // Neither a status change nor a plain logout is allowed: the menu closes and both refusal
        // messages are shown.
        click(main, R.id.button_status, R.id.button_logout);
        runFor(100);
        assertEquals(View.GONE, statusMenu());
        assertTrue(dialogs().contains(app.getString(R.string.generic_error_you_need_to_complete_booking_first)));
        assertTrue(dialogs().contains(app.getString(R.string.generic_error_you_cannot_logout_with_active_booking_force_logout)));
        // the long press is consumed: the release doesn't run the click as well
        assertTrue(main.findViewById(R.id.button_logout).performLongClick());
        // The long press forces the logout: the driver is offline on the server and the accounts
        // screen follows.
        waitFor(() -> DriverStateManager.getInstance(app).isLoggedOut());
        assertFalse(driver().getBoolean("online"));
        follow(AccountsActivity.class);
    }

    @Test
    public void menuEntriesOpenTheirScreens() throws Exception {
        main();
        // ids and screens are parallel arrays; each button shows its fragment under the menu
        // content tag, and back returns before the next one.
        int[] ids = {R.id.button_messages, R.id.button_profile, R.id.button_vehicles, R.id.button_info, R.id.button_event_log};
        Class<?>[] screens = {MessageThreadListFragment.class, DriverProfileFragment.class, VehicleListFragment.class,
                AppInfoFragment.class, EventLogListFragment.class};
        for (int i = 0; i < ids.length; i++) {
            click(main, ids[i]);
            runFor(100);
            assertEquals(screens[i], main.getSupportFragmentManager().findFragmentByTag("menu_content_fragment").getClass());
            main.onBackPressed();
            runFor(100);
        }
        // Offices opens its own activity instead of a menu fragment.
        click(main, R.id.button_offices);
        follow(OfficeMenuActivity.class);
    }

    @Test
    public void mainScreenDialogs() throws Exception {
        JSONObject booking = booking("on_way_to_job");
        // The licence date as the app's own RFC 3339 pattern reads it on this JVM.
        driver().put("license_expiry", "2020-01-01T00:00:00+0000");
        signIn();
        // With GPS disabled the screen also shows the GPS dialog.
        shadowOf((LocationManager) app.getSystemService("location")).setProviderEnabled("gps", false);
        // Built through a controller so the activity can be paused and resumed later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        runFor(100);
        String expired = app.getString(R.string.warning_license_expired);
        assertTrue(dialogs().contains(app.getString(R.string.system_error_gps_not_enabled)));
        assertTrue(dialogs().contains(expired));
        // The latest dialog is the licence warning; its positive button dismisses it until the
        // screen resumes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        runFor(100);
        assertFalse(dialogs().contains(expired));
        controller.pause().resume();
        runFor(100);
        assertTrue(dialogs().contains(expired));
        // A fleet update push names the office in its dialog.
        push("update-fleet", "o-1", null);
        waitFor(() -> dialogs().contains("The office City Cabs has updated its settings."));
        // A failed payment status with an update push brings up the payment suggestion.
        booking.put("current_status", "failed_payment");
        push("updated-booking", "b-1002", null);
        waitFor(() -> dialogs().contains(app.getString(R.string.booking_payment_failed_suggestion)));
    }
}
