/*
 * Robolectric tests for the two ways a signed-in driver's position reaches the fake server, and
 * for the booking timer's clock arithmetic. Both location tests first run signedInWithFix, which
 * starts LocationService and feeds it a GPS fix. One test then fires the alarm MainActivity
 * schedules, and the other sends a location-request push. Each then waits until the first driver
 * in the server state carries the fix's coordinates. The timer test moves the shadow system clock
 * forward by hand, so elapsed time is exact to the millisecond.
 */
package com.dorsavia.android.driver.core;

import static org.junit.Assert.assertEquals;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.dorsavia.android.driver.AppTestBase;
import com.dorsavia.android.driver.MainActivity;
import com.dorsavia.android.driver.service.LocationService;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

public class TrackingTest extends AppTestBase {

    /** Signs in, runs the LocationService the app started and gives it a GPS fix. */
    private void signedInWithFix(double latitude, double longitude) throws Exception {
        signIn();
        Intent service;
        // Drains every service intent the app queued during sign-in, because Robolectric records
        // started services but does not run them; only LocationService intents are built and
        // started, and any other intent is dropped.
        while ((service = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(LocationService.class.getName())) {
                // Creates the service and delivers one start command with flags 0 and start id 1,
                // so the service can register its location listeners.
                Robolectric.buildService(LocationService.class, service).create().startCommand(0, 1);
            }
        }
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setTime(System.currentTimeMillis());
        // The shadow LocationManager hands this fix only to listeners registered so far, so the
        // service must be started before this line or it never sees the fix.
        Shadows.shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    /** The alarm MainActivity sets sends the fix LocationService received, with the tracker's app id. */
    @Test
    public void gpsAlarmSendsLocation() throws Exception {
        signedInWithFix(51.5, -0.12);
        start(new Intent(app, MainActivity.class));

        ShadowAlarmManager alarms = Shadows.shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // The alarm is cancelled and set again on a background thread whenever the status arrives.
        final ShadowAlarmManager.ScheduledAlarm[] alarm = new ShadowAlarmManager.ScheduledAlarm[1];
        // A one-element array lets the lambda store the alarm it found. The test polls because the
        // alarm is cancelled and set again on a background thread, so peeking too early can return
        // null.
        waitFor(() -> (alarm[0] = alarms.peekNextScheduledAlarm()) != null);
        alarms.fireAlarm(alarm[0]);
        // The wait below re-reads this same object, so it ends only when the server adds the
        // location to this very entry.
        final JSONObject driver = server.getState().getJSONArray("drivers").getJSONObject(0);
        waitFor(() -> driver.has("location") && driver.getJSONObject("location").getDouble("latitude") == 51.5);
        JSONObject sent = driver.getJSONObject("location");
        assertEquals(-0.12, sent.getDouble("longitude"), 0);
        // The sent app_id must equal the appID stored in the tracker's prefs file.
        assertEquals(app.getSharedPreferences("com.dorsavia.gpstracker.prefs", 0).getString("appID", null),
                sent.getString("app_id"));
    }

    @Test
    public void locationRequestPushSendsLocation() throws Exception {
        signedInWithFix(48.8566, 2.3522);
        // Null extras are enough to trigger a send; no alarm is fired in this test.
        push("location-request", null, null);
        final JSONObject driver = server.getState().getJSONArray("drivers").getJSONObject(0);
        waitFor(() -> driver.has("location") && driver.getJSONObject("location").getDouble("latitude") == 48.8566);
        assertEquals(2.3522, driver.getJSONObject("location").getDouble("longitude"), 0);
    }

    @Test
    public void bookingTimerRunsPausesAndStops() {
        BookingTimer timer = WebnetApplication.getBookingTimer();
        timer.initialize();
        timer.resume();
        // Five running seconds; state 1 is what resume gives here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        assertEquals(1, timer.getState());
        timer.pause();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(7));
        assertEquals(2, timer.getState());
        // The 7 paused seconds are not counted, so elapsed stays at 5000 ms and the state is 2.
        assertEquals(5000L, (long) timer.getElapsedTime());
        timer.resume();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        timer.stop();
        assertEquals(0, timer.getState());
        // Stop keeps the total: 5 s before the pause plus 2 s after it gives 7000 ms, and the
        // state drops to 0.
        assertEquals(7000L, (long) timer.getElapsedTime());
        timer.initialize();
        // Calling initialize again clears the elapsed time back to 0.
        assertEquals(0L, (long) timer.getElapsedTime());
    }
}
