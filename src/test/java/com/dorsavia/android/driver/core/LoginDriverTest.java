/*
 * Drives the full sign-in through DriverStateManager.doLogin against the test server and checks
 * each effect: refreshed token, profile, vehicles, offices, device registration, online flag and
 * bookings. It also checks that signing out reverses the registration and the online flag. A
 * second check fails one step at a time and checks which earlier effects are rolled back. register
 * readies GCM and keeps the first server driver record, which both checks read to see what reached
 * the server.
 */
package com.dorsavia.android.driver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.database.DatabaseUtils;

import com.dorsavia.android.driver.AppTestBase;
import com.dorsavia.android.driver.db.DriverDatabase;
import com.dorsavia.android.driver.gcm.GcmRegistration;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** WebnetApplication.loginDriver, run by DriverStateManager.doLogin as the accounts screen does. */
public class LoginDriverTest extends AppTestBase {

    DriverStateManager state;
    JSONObject driver;

    @Before
    public void register() throws Exception {
        registerGcm();
        state = DriverStateManager.getInstance(app);
        driver = server.getState().getJSONArray("drivers").getJSONObject(0);
    }

    private DriverProfileData login(DriverProfileData profile) throws Exception {
        state.doLogin(profile, BookingManager.getInstance(app));
        // A login that succeeds and one that fails both end in state 2 or 4, so the same wait
        // serves both checks.
        waitFor(() -> state.getState() == 2 || state.getState() == 4);
        return profile;
    }

    @Test
    public void everyStepTakesEffect() throws Exception {
        DriverProfileData profile = addAccount("NONE");
        String oldToken = profile.getAccessToken();
        // Expired tokens force a refresh, so the profile ends with a token other than oldToken.
        server.expireTokens();
        driver.put("name", "Dana D.");
        login(profile);

        long id = profile.getLocalId();
        assertEquals(true, state.isLoggedIn());
        assertNotEquals(oldToken, profile.getAccessToken());
        assertEquals("Dana D.", profile.getName());
        String json = DatabaseUtils.stringForQuery(DriverDatabase.open(),
                "SELECT json FROM profiles WHERE _id=?", new String[]{"" + id});
        // The profile JSON stored in the database holds the tracking frequency from the server.
        assertEquals(15, new JSONObject(json).getInt("tracking_frequency"));
        assertEquals(2, DatabaseUtils.queryNumEntries(DriverDatabase.open(), "vehicles",
                "driver_id=?", new String[]{"" + id}));
        // Only o-1 is stored at stage 2.
        assertEquals("o-1", OfficeData.findByStage(id, 2).get(0).getId());
        assertEquals(1, OfficeData.findByStage(id, 2).size());
        assertEquals(GcmRegistration.getRegistrationId(app), driver.getString("device"));
        assertEquals(true, driver.getBoolean("online"));
        // active and pending bookings only: the offer b-1001 and the closed ones stay out
        assertEquals(null, BookingData.loadByPk(id, "b-1001"));
        waitFor(() -> BookingManager.getInstance(app).getActiveBooking() != null);
        assertEquals("b-1002", BookingManager.getInstance(app).getActiveBooking().getPk());

        // signing out unregisters the device and logs out at the server
        state.logout(true);
        waitFor(() -> state.isLoggedOut());
        assertEquals(false, driver.has("device"));
        assertEquals(false, driver.getBoolean("online"));

        // signing in again drops what the server no longer lists: b-1002 was completed meanwhile
        server.getState().getJSONArray("bookings").getJSONObject(1).put("current_status", "completed");
        login(profile);
        assertEquals(null, BookingData.loadByPk(id, "b-1002"));
    }

    /** A failing step undoes what succeeded before it: login, then device registration. */
    @Test
    public void failedStepIsUndone() throws Exception {
        // Each row holds the failing path, its HTTP code, whether the device should stay
        // registered, and whether the driver should stay online. Failing /bookings undoes both
        // registration and login. Failing /driver/login undoes only the registration. A refused
        // token stops before either, so both seeded values stay.
        Object[][] cases = {{"/bookings", 500, false, false}, {"/driver/login", 500, false, true},
                {"/oauth/token", 401, true, true}};
        for (Object[] c : cases) {
            String path = (String) c[0];
            DriverProfileData profile = addAccount("NONE");
            // Seeds a device and the online flag, so each case shows which ones the failure
            // removed.
            driver.put("device", "old").put("online", true);
            server.fail(path, (Integer) c[1]);
            login(profile);
            // Lifts the failure before the next account is added.
            server.fail(path, 0);
            assertEquals(true, state.isLoggedOut());
            assertEquals(path, c[2], driver.has("device"));
            assertEquals(path, c[3], driver.getBoolean("online"));
            // a refused token (401) erases the stored account
            assertEquals(path, c[1].equals(401), DriverProfileData.load(profile.getLocalId()) == null);
        }
    }
}
