/*
 * Checks the driver info screen against the test dispatch server. It signs in, opens the info
 * screen from the menu and reads its texts, and then checks the support mail intent. It then runs
 * Reinitialise twice: once while the server's offices call fails and once after the server data
 * has changed. On success the changed office name and the added booking must both be in local
 * storage. Server state is edited in place, so each change takes effect on the app's next request.
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.event.BookingStatusEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.state.DriverStateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import de.greenrobot.event.EventBus;

import static com.dorsavia.android.driver.MessageTest.*;
import static org.junit.Assert.*;

public class AppInfoTest extends AppTestBase {

    /** Taps Reinitialize, confirms, and gives the toast that tells the outcome. */
    private String reinitialize(MainActivity main) throws Exception {
        // Opens the confirmation dialog; the 300 ms run lets the fragment transaction show it
        // before it is looked up by tag.
        screen(main).findViewById(R.id.button_reinit).performClick();
        runFor(300);
        DialogFragment confirm = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("reinitgenericdialog");
        assertEquals("|Reinitialise|Load offices and bookings again from the server?|Reinitialise",
                texts(confirm.getDialog().getWindow().getDecorView()));
        // Takes the toast count before confirming, so the wait below ends on the outcome toast and
        // not on one shown earlier.
        int toasts = ShadowToast.shownToastCount();
        confirm.getDialog().findViewById(R.id.dialog_button_ok).performClick();
        runUntil(this, () -> ShadowToast.shownToastCount() > toasts);
        runFor(200);
        // After the toast, the main screen's info button must be on screen again, so the info
        // screen was left.
        assertNotNull(screen(main).findViewById(R.id.button_info));
        return texts(ShadowToast.getLatestToast().getView());
    }

    @Test
    public void appInfoMailsSupportAndReinitializesAfterConfirmation() throws Exception {
        signIn();
        MainActivity main = openMenu(this, R.id.button_info);
        View v = screen(main);
        assertEquals("|Driver|Driver|Version|v1.0|Android|Android v15|Manufacturer|robolectric|Device|robolectric|Mail|Reinitialise", texts(v));

        v.findViewById(R.id.mail_button).performClick();
        // The mail button starts a chooser, so the mail intent itself is read from the chooser's
        // EXTRA_INTENT.
        Intent mail = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("drivers@company.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Driver: driver1 (Dana Driver)\nPackage: com.fabe.android.driver v1.0\n"));

        // The offices call now answers 500, so reinitialising fails; passing 0 below clears the
        // failure.
        server.fail("/offices", 500);
        assertEquals("|Reinitialising the app failed.", reinitialize(main));

        server.fail("/offices", 0);
        server.getState().getJSONArray("offices").getJSONObject(0).put("name", "City Cabs Ltd");
        JSONArray bookings = server.getState().getJSONArray("bookings");
        // Copies the third booking through a JSON string round trip and gives the copy a new pk,
        // so a successful reload must store a booking that was not there before.
        bookings.put(new JSONObject(bookings.getJSONObject(2).toString()).put("pk", "b-2000"));
        // Reopens the info screen, because the failed reinitialise left the app on the main
        // screen.
        main.findViewById(R.id.button_info).performClick();
        runFor(300);
        assertEquals("|The app was reinitialised.", reinitialize(main));
        long driver = DriverStateManager.getInstance(app).getDriverId();
        assertEquals("City Cabs Ltd", OfficeData.find(driver, "o-1").getName());
        assertNotNull(BookingData.loadByPk(driver, "b-2000"));
        // no booking is active after it: the main screen posts phase 0
        assertEquals(0, EventBus.getDefault().getStickyEvent(BookingStatusEvent.class).getState());
    }
}
