/*
 * Reads and writes rows of the bookings table, each mapped to a BookingData. Single lookups return
 * the first matching row or null, and list queries return a CursorHelper that the caller must
 * close. Phase filters are built by where() and args(), which must receive the same array so
 * placeholders and arguments line up. Every method that writes is synchronized on the single
 * instance.
 */
package com.dorsavia.android.driver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.dorsavia.android.driver.model.BookingData;

/**
 * The bookings table. One object per process, also used as a lock by BookingManager. A booking
 * is found by its local id or by (driver, pk); save() inserts or updates by (driver, pk).
 */
public class BookingStore {

    /**
     * Created lazily; the Context given to getInstance is not kept.
     */
    private static BookingStore instance;

    private BookingStore() {
    }

    public static synchronized BookingStore getInstance(Context context) {
        if (instance == null) {
            instance = new BookingStore();
        }
        return instance;
    }

    /**
     * Adds " AND booking_phase IN (?,..)" unless phases is null (every phase).
     */
    private static String where(String selection, int[] phases) {
        if (phases == null) {
            return selection;
        }
        // Example: where("driver_id=?", {20, 30}) gives "driver_id=? AND booking_phase IN (?,?)".
        StringBuilder sb = new StringBuilder(selection).append(" AND booking_phase IN (");
        for (int i = 0; i < phases.length; i++) {
            sb.append(i == 0 ? "?" : ",?");
        }
        return sb.append(")").toString();
    }

    private static String[] args(long id, int[] phases) {
        // The driver id fills the first placeholder, then one argument per phase in order: args(7,
        // {20, 30}) gives {"7", "20", "30"}.
        String[] args = new String[1 + (phases != null ? phases.length : 0)];
        args[0] = String.valueOf(id);
        for (int i = 1; i < args.length; i++) {
            args[i] = String.valueOf(phases[i - 1]);
        }
        return args;
    }

    private BookingData loadFirst(String selection, String[] args) {
        Cursor c = DriverDatabase.open().query("bookings", null, selection, args, null, null, null);
        // Only the first matching row is read; any further matches are ignored.
        BookingData booking = c.moveToFirst() ? new BookingData(c) : null;
        c.close();
        return booking;
    }

    public BookingData loadForDriver(long driverLocalId, Long bookingLocalId) {
        // A null bookingLocalId becomes the text "null", which matches no _id, so the result is
        // null.
        return loadFirst("driver_id=? AND _id=?",
                new String[]{String.valueOf(driverLocalId), String.valueOf(bookingLocalId)});
    }

    public BookingData loadByPk(long driverLocalId, String bookingPk) {
        return loadFirst("driver_id=? AND pk=?", new String[]{String.valueOf(driverLocalId), bookingPk});
    }

    public CursorHelper queryBookings(long driverLocalId, int[] phases, String orderBy) {
        // The caller owns the returned CursorHelper and must close it; a null orderBy leaves the
        // row order to SQLite.
        return DriverDatabase.query("bookings", where("driver_id=?", phases), args(driverLocalId, phases), orderBy);
    }

    public CursorHelper queryBookings(long driverLocalId, int[] phases) {
        return queryBookings(driverLocalId, phases, null);
    }

    public synchronized int deleteBookings(long driverLocalId, int[] phases) {
        // Returns the number of rows removed; null phases removes every booking of the driver.
        return DriverDatabase.open().delete("bookings", where("driver_id=?", phases), args(driverLocalId, phases));
    }

    private static ContentValues values(BookingData b) {
        ContentValues v = new ContentValues();
        v.put("driver_id", b.getDriverLocalId());
        v.put("pk", b.getPk());
        v.put("booking_phase", b.getBookingPhase());
        // getBookingJson must not be null, because toString is called on it.
        v.put("json", b.getBookingJson().toString());
        v.put("overridden_price", b.getOverriddenPrice());
        v.put("overridden_distance", b.getOverriddenDistance());
        v.put("overridden_duration", b.getOverriddenDuration());
        // Stored as 1 or 0 because the column is an INTEGER.
        v.put("extras_modified", b.isExtrasModified() ? 1 : 0);
        return v;
    }

    /**
     * Updates the driver's row with the booking's pk, or inserts a new one (dated now). The
     * booking gets the row id as its local id, which is returned.
     */
    public synchronized long save(BookingData b) {
        String[] args = new String[]{String.valueOf(b.getDriverLocalId()), b.getPk()};
        // The lookup and the write run under the same lock, so two concurrent save calls for one
        // (driver, pk) do not both insert.
        Cursor c = DriverDatabase.open().query("bookings", new String[]{"_id"}, "driver_id=? AND pk=?",
                args, null, null, null);
        long id = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        ContentValues v = values(b);
        if (id >= 0) {
            DriverDatabase.open().update("bookings", v, "_id=?", new String[]{String.valueOf(id)});
        } else {
            // Only new rows get a date; an update keeps the time of the first save.
            v.put("date", System.currentTimeMillis());
            // insert returns -1 on failure, and that -1 is then set as the local id and returned.
            id = DriverDatabase.open().insert("bookings", null, v);
        }
        b.setLocalId(id);
        return id;
    }

    public synchronized boolean update(long driverLocalId, BookingData b) {
        // Unlike store, this changes the row only if it also belongs to driverLocalId; it returns
        // false when no row matched.
        return DriverDatabase.open().update("bookings", values(b), "_id=? AND driver_id=?",
                new String[]{String.valueOf(b.getLocalId()), String.valueOf(driverLocalId)}) > 0;
    }

    public synchronized boolean store(BookingData b) {
        return DriverDatabase.open().update("bookings", values(b), "_id=?",
                new String[]{String.valueOf(b.getLocalId())}) > 0;
    }

    public synchronized boolean delete(BookingData b) {
        return DriverDatabase.open().delete("bookings", "_id=?",
                new String[]{String.valueOf(b.getLocalId())}) > 0;
    }
}
