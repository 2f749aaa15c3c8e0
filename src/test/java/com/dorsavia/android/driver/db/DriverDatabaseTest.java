/*
 * Tests the local database layer. Bookings are stored per driver local id, looked up by pk,
 * filtered by status, updated in place and deleted. A profile saved twice under one pk stays one
 * account row. PushDedupStore reports a push as new only the first time its key is seen. Each
 * booking test row comes from a small JSON object built by the booking helper.
 */
package com.dorsavia.android.driver.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.dorsavia.android.driver.AppTestBase;
import com.dorsavia.android.driver.filter.BookingFilters;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.DriverProfileData;

import org.json.JSONObject;
import org.junit.Test;

public class DriverDatabaseTest extends AppTestBase {

    /**
     * Builds a booking from JSON with only pk, current_status and a fixed pickup time, and tags it
     * with the owning driver's local id.
     */
    private static BookingData booking(String pk, String status, long driverId) throws Exception {
        return new BookingData(new JSONObject("{\"pk\":\"" + pk + "\",\"current_status\":\"" + status
                + "\",\"pickup_time\":\"2030-01-15T09:30:00Z\"}")).setDriverLocalId(driverId);
    }

    @Test
    public void bookingIsFoundByPkAndPhaseUpdatedWithOverridesAndDeleted() throws Exception {
        BookingData b = booking("b-1", "on_way_to_job", 7);
        long id = b.save();
        // The same pk b-2 is saved once for driver 7 and once for driver 8. The two rows are kept
        // apart, so every lookup below is scoped to a driver.
        long completedId = booking("b-2", "completed", 7).save();
        booking("b-2", "completed", 8).save();
        assertEquals(id, BookingData.loadByPk(7, "b-1").getLocalId());
        // Driver 7 has b-1 on its way and b-2 completed; loadActive returns b-1.
        assertEquals("b-1", BookingData.loadActive(7).getPk());
        CursorHelper completed = BookingData.queryActive(7, BookingFilters.COMPLETED);
        Cursor c = completed.getCursor();
        // There is one completed row for driver 7, even though driver 8 also holds a completed
        // b-2.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(completedId, c.getLong(c.getColumnIndexOrThrow("_id")));
        completed.close();

        b.setOverriddenPrice(25.5);
        b.setOverriddenDuration(900);
        b.setBookingPhase(40, false);
        // Saving an already-stored booking returns its existing local id, so this is an update
        // rather than a second insert.
        assertEquals(id, b.save());
        BookingData stored = BookingData.loadForDriver(7, id);
        // The overridden price of 25.5 comes back through getPrice, and the duration of 900 s
        // through getDurationSeconds.
        assertEquals(Double.valueOf(25.5), stored.getPrice());
        assertEquals(Integer.valueOf(900), stored.getDurationSeconds());
        // Distance was never overridden, so its flag stays false after the round trip.
        assertFalse(stored.hasOverriddenDistance());
        assertEquals(40, stored.getBookingPhase());

        assertTrue(stored.delete());
        assertNull(BookingData.loadByPk(7, "b-1"));
        // Removing by the COMPLETED filter for driver 7 deletes exactly one row, its b-2. Driver
        // 8's b-2 survives, as the next line checks.
        assertEquals(1, BookingData.removeByFilter(7, BookingFilters.COMPLETED));
        assertNotNull(BookingData.loadByPk(8, "b-2"));
    }

    @Test
    public void profileSavedTwiceIsListedAsOneAccount() throws Exception {
        DriverProfileData first = new DriverProfileData(new JSONObject("{\"pk\":\"d-1\",\"username\":\"dana\",\"name\":\"Dana\"}"));
        long id = first.save();
        DriverProfileData again = new DriverProfileData(new JSONObject("{\"pk\":\"d-1\",\"username\":\"dana\",\"name\":\"Dana D\"}"));
        again.setPin("1234");
        // The second save with pk d-1 reuses the first row's id and overwrites the name.
        assertEquals(id, again.save());
        CursorHelper accounts = DriverProfileData.loadAccounts();
        Cursor c = accounts.getCursor();
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(id, c.getLong(c.getColumnIndexOrThrow("_id")));
        // The account list shows the newer name, Dana D, from the second save.
        assertEquals("Dana D", c.getString(c.getColumnIndexOrThrow("name")));
        assertEquals("dana", c.getString(c.getColumnIndexOrThrow("username")));
        accounts.close();
        // The pin set on the second object before saving is stored and can be checked after a
        // reload by id.
        assertTrue(DriverProfileData.load(id).isPinValid("1234"));
    }

    @Test
    public void pushIsNewOnlyTheFirstTime() {
        PushDedupStore dedup = PushDedupStore.getInstance(app);
        // A push counts as new per combination of type, pk and the third value. Repeating
        // new-booking/b-1/100 is rejected, but changing 100 to 101 or the type to update-booking
        // gives a new key.
        assertTrue(dedup.isNew("new-booking", "b-1", "100"));
        assertFalse(dedup.isNew("new-booking", "b-1", "100"));
        assertTrue(dedup.isNew("new-booking", "b-1", "101"));
        assertTrue(dedup.isNew("update-booking", "b-1", "100"));
        // With null pk and value, a second location-request is also treated as a repeat.
        assertTrue(dedup.isNew("location-request", null, null));
        assertFalse(dedup.isNew("location-request", null, null));
    }
}
