/*
 * Writes and reads the per-driver event log in the events table. log stamps each entry with the
 * signed-in driver's id, taken from DriverStateManager at call time, and with the current time;
 * queryEvents and findEvent read entries back filtered by driver id, and the Parcel pair carries
 * one entry between components.
 */
package com.dorsavia.android.driver.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.db.DriverDatabase;
import com.dorsavia.android.driver.state.DriverStateManager;

import java.util.Date;

/**
 * One entry of the signed-in driver's event log (table events).
 */
public class EventData implements Parcelable {

    private long id;
    private Date date;
    private String message;

    /**
     * Expects a row with _id, date and message columns, as queryEvents and findEvent return; date
     * holds epoch milliseconds.
     */
    public EventData(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        message = cursor.getString(cursor.getColumnIndex("message"));
    }

    private EventData(Parcel in) {
        id = in.readLong();
        date = new Date(in.readLong());
        message = in.readString();
    }

    /**
     * Logs the message for the signed-in driver, dated now.
     */
    public static void log(String message) {
        WebnetApplication app = WebnetApplication.getInstance();
        ContentValues v = new ContentValues();
        v.put("driver_id", DriverStateManager.getInstance(app).getDriverId());
        v.put("date", System.currentTimeMillis());
        v.put("message", message);
        DriverDatabase.open().insert("events", null, v);
    }

    /**
     * Resolves the string resource through the application first, so the stored text is in the
     * language active when the event was logged.
     */
    public static void log(int stringResId) {
        log(WebnetApplication.getInstance().getString(stringResId));
    }

    /**
     * Newest first.
     */
    public static CursorHelper queryEvents(long driverId) {
        // Ordered by insertion id rather than by the date column, so entries appear in reverse of
        // the order log inserted them.
        return DriverDatabase.query("events", "driver_id=?", new String[]{String.valueOf(driverId)}, "_id DESC");
    }

    public static EventData findEvent(long driverId, long id) {
        // Filters by driver as well as by id, so an id belonging to another driver gives null.
        Cursor c = DriverDatabase.open().query("events", null, "driver_id=? AND _id=?",
                new String[]{String.valueOf(driverId), String.valueOf(id)}, null, null, null);
        EventData event = c.moveToFirst() ? new EventData(c) : null;
        c.close();
        return event;
    }

    public Date getDate() {
        return date;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Written in the order the Parcel constructor reads: id, date as milliseconds, message.
        out.writeLong(id);
        out.writeLong(date.getTime());
        out.writeString(message);
    }

    public static final Parcelable.Creator<EventData> CREATOR = new Parcelable.Creator<EventData>() {
        public EventData createFromParcel(Parcel in) {
            return new EventData(in);
        }

        public EventData[] newArray(int size) {
            return new EventData[size];
        }
    };
}
