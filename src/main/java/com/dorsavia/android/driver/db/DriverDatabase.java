/*
 * Opens the single SQLite file driver.db at schema version 1 and creates all tables the first time
 * it is opened. Stores reach it through the static open() and query() helpers, which use the
 * helper tied to the application object instead of a Context passed in.
 */
package com.dorsavia.android.driver.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorsavia.android.driver.core.WebnetApplication;

/**
 * The app's SQLite database: one table per stored model. Rows of driver data carry the
 * driver's local id in driver_id.
 */
public class DriverDatabase extends SQLiteOpenHelper {

    /**
     * Replaced when getInstance sees a different application context.
     */
    private static DriverDatabase instance;
    private final Context context;

    private DriverDatabase(Context context) {
        super(context, "driver.db", null, 1);
        this.context = context;
    }

    /**
     * One helper per application object.
     */
    public static synchronized DriverDatabase getInstance(Context context) {
        // Any activity or service context is reduced to the application context, so they all map
        // to the same helper.
        Context app = context.getApplicationContext();
        // Contexts are compared by identity, so a new application object gets a new helper.
        if (instance == null || instance.context != app) {
            instance = new DriverDatabase(app);
        }
        return instance;
    }

    /**
     * The shared connection; it stays open, so closing one cursor never affects another.
     */
    public static SQLiteDatabase open() {
        // getWritableDatabase opens or creates the file on first use, running onCreate, and
        // returns the cached connection afterwards.
        return getInstance(WebnetApplication.getInstance()).getWritableDatabase();
    }

    public static CursorHelper query(String table, String selection, String[] args, String orderBy) {
        // Selects all columns with no grouping; the cursor is wrapped so that callers close it
        // through CursorHelper.
        return new CursorHelper(open().query(table, null, selection, args, null, null, orderBy));
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // No foreign key or index is declared; rows are tied to a driver only by the value in
        // driver_id.
        db.execSQL("CREATE TABLE bookings (_id INTEGER PRIMARY KEY, driver_id INTEGER, pk TEXT,"
                + " booking_phase INTEGER, json TEXT, overridden_price REAL, overridden_distance REAL,"
                + " overridden_duration INTEGER, extras_modified INTEGER, date INTEGER)");
        db.execSQL("CREATE TABLE profiles (_id INTEGER PRIMARY KEY, pk TEXT, username TEXT, name TEXT, json TEXT)");
        db.execSQL("CREATE TABLE vehicles (_id INTEGER PRIMARY KEY, driver_id INTEGER, pk TEXT,"
                + " model_id TEXT, type_id TEXT, active INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE offices (_id INTEGER PRIMARY KEY, driver_id INTEGER, pk TEXT,"
                + " status INTEGER, json TEXT)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, driver_id INTEGER, date INTEGER, message TEXT)");
        db.execSQL("CREATE TABLE push_messages (_id INTEGER PRIMARY KEY, driver_id INTEGER, date INTEGER,"
                + " channel TEXT, type TEXT, status TEXT, reference_id TEXT, payload TEXT)");
        db.execSQL("CREATE TABLE messages (_id INTEGER PRIMARY KEY, driver_id INTEGER, pk TEXT,"
                + " context_id TEXT, date INTEGER, json TEXT)");
        // push_keys has no driver_id, so the seen keys are shared by all drivers.
        db.execSQL("CREATE TABLE push_keys (_id INTEGER PRIMARY KEY, type TEXT, reference TEXT, creation TEXT)");
    }

    /**
     * Does nothing; the constructor passes version 1, so an existing file keeps the schema it was
     * created with.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
