/*
 * Checks that the main screen runs its version check when created, and on resume only if the
 * stored time of the last check is more than a day old. A stamp 23 hours old stays untouched, and
 * one 25 hours old is replaced.
 */
package com.dorsavia.android.driver;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.*;

public class VersionTest extends AppTestBase {

    @Test
    public void versionIsCheckedAtMostOnceADay() throws Exception {
        signIn();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        long start = System.currentTimeMillis();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The check stamps last_version_check_ts with the current time.
        assertTrue(prefs.getLong("last_version_check_ts", 0) >= start);

        long hour = 3600000L;
        prefs.edit().putLong("last_version_check_ts", start - 23 * hour).commit();
        main.pause().resume();
        // Less than a day has passed, so no check runs and the stamp stays as set.
        assertEquals(start - 23 * hour, prefs.getLong("last_version_check_ts", 0));

        prefs.edit().putLong("last_version_check_ts", start - 25 * hour).commit();
        main.pause().resume();
        // More than a day has passed, so resume checks again and restamps.
        assertTrue(prefs.getLong("last_version_check_ts", 0) >= start);
    }
}
