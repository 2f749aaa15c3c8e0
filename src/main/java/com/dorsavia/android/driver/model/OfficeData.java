/*
 * Wraps an office's server JSON together with the driver it belongs to and a local status, and
 * stores each pair as a row of the offices table keyed by driver and office id. Rows carry
 * driver_id, pk (the JSON "id"), status and the full JSON, so lists, counts and deletes by status
 * run in SQL without parsing JSON. save looks up the driver's existing row by office id and either
 * updates it or inserts a new one; the private list and first helpers serve every lookup. Settings
 * and extras are rebuilt from the JSON each time they are asked for.
 */
package com.dorsavia.android.driver.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.db.DriverDatabase;
import com.dorsavia.android.driver.state.DriverStateManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A cab office as the server describes it (kept as JSON, settings and extras inside), with the
 * driver's membership status in it: 1 none, 2 joined, 3 joining, 4 hunting. Stored per driver
 * in the offices table; the status column is the one changed locally.
 */
public class OfficeData implements Parcelable {

    /**
     * -1 until insert or save stores the office or a row is read; update matches no row while it
     * stays -1.
     */
    private long localId = -1;
    /**
     * -1 until setDriverId, a row read or save assigns it; insert and update write whatever value
     * is here.
     */
    private long driverId = -1;
    private int status;
    private JSONObject json;

    public OfficeData(JSONObject json) {
        this.json = json;
        // A server object without status starts at 1, no membership.
        status = json.optInt("status", 1);
    }

    public OfficeData(Cursor cursor) {
        try {
            json = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        localId = cursor.getLong(cursor.getColumnIndex("_id"));
        driverId = cursor.getLong(cursor.getColumnIndex("driver_id"));
        // Status comes from its own column, not from the JSON, because the column holds the value
        // setStatus and save change locally.
        status = cursor.getInt(cursor.getColumnIndex("status"));
    }

    private static ArrayList<OfficeData> list(String selection, String... args) {
        ArrayList<OfficeData> offices = new ArrayList<OfficeData>();
        // No order is given, so rows come back in the database's own order.
        Cursor c = DriverDatabase.open().query("offices", null, selection, args, null, null, null);
        while (c.moveToNext()) {
            offices.add(new OfficeData(c));
        }
        c.close();
        return offices;
    }

    private static OfficeData first(String selection, String... args) {
        ArrayList<OfficeData> offices = list(selection, args);
        // When several rows match, which one is returned depends on that order.
        return offices.isEmpty() ? null : offices.get(0);
    }

    public static OfficeData find(long driverId, String officeId) {
        // The pk column holds the office's JSON id, as written by values().
        return first("driver_id=? AND pk=?", String.valueOf(driverId), officeId);
    }

    public static OfficeData loadForDriver(long driverId, long id) {
        return first("driver_id=? AND _id=?", String.valueOf(driverId), String.valueOf(id));
    }

    public static ArrayList<OfficeData> findByStage(long driverId, int stage) {
        return list("driver_id=? AND status=?", String.valueOf(driverId), String.valueOf(stage));
    }

    public static int countByStatus(long driverId, int status) {
        // The long count from DatabaseUtils is narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(DriverDatabase.open(), "offices", "driver_id=? AND status=?",
                new String[]{String.valueOf(driverId), String.valueOf(status)});
    }

    /**
     * The driver's offices in one status, for the request lists.
     */
    public static CursorHelper queryByStatus(long driverId, int status) {
        return DriverDatabase.query("offices", "driver_id=? AND status=?",
                new String[]{String.valueOf(driverId), String.valueOf(status)}, null);
    }

    public static void deleteByStages(long driverId, int[] stages) {
        // Issues one delete per stage; an empty array removes nothing.
        for (int stage : stages) {
            DriverDatabase.open().delete("offices", "driver_id=? AND status=?",
                    new String[]{String.valueOf(driverId), String.valueOf(stage)});
        }
    }

    private ContentValues values() {
        ContentValues v = new ContentValues();
        v.put("driver_id", driverId);
        // The office id is copied to the pk column so find can match it without parsing JSON.
        v.put("pk", getId());
        v.put("status", status);
        v.put("json", json.toString());
        return v;
    }

    public long insert() {
        // SQLiteDatabase.insert returns -1 on failure, which then becomes localId.
        localId = DriverDatabase.open().insert("offices", null, values());
        return localId;
    }

    public boolean update() {
        // True only when a row with this local id existed and was changed.
        return DriverDatabase.open().update("offices", values(), "_id=?",
                new String[]{String.valueOf(localId)}) > 0;
    }

    /**
     * Stores this office for its driver (the signed-in one when none is set), replacing the
     * driver's row with the same office id. Returns the local id.
     */
    public long save() {
        if (driverId < 0) {
            driverId = DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId();
        }
        // Example: driver 5 already has office id "A" in row 12, so this object takes local id 12
        // and overwrites that row with its own status and JSON; with no match a new row is
        // inserted.
        OfficeData stored = find(driverId, getId());
        if (stored == null) {
            return insert();
        }
        localId = stored.localId;
        update();
        return localId;
    }

    public OfficeData setDriverId(long driverId) {
        this.driverId = driverId;
        return this;
    }

    public String getId() {
        return json.optString("id", null);
    }

    public String getName() {
        return json.optString("name", null);
    }

    public int getStatus() {
        return status;
    }

    public OfficeData setStatus(int status) {
        this.status = status;
        return this;
    }

    /**
     * Null when the office came without settings.
     */
    public OfficeSettingsData getSettings() {
        JSONObject settings = json.optJSONObject("settings");
        return settings != null ? new OfficeSettingsData(settings) : null;
    }

    /**
     * The extras the office offers, or null when it lists none.
     */
    public ArrayList<ExtraData> getExtras() {
        // No "extras" array gives null, while an empty array gives an empty list; entries that are
        // not objects are skipped.
        JSONArray array = json.optJSONArray("extras");
        if (array == null) {
            return null;
        }
        ArrayList<ExtraData> extras = new ArrayList<ExtraData>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject extra = array.optJSONObject(i);
            if (extra != null) {
                // Office extras belong to no booking, so their booking pk is null.
                extras.add(new ExtraData(null, extra));
            }
        }
        return extras;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(localId);
        out.writeLong(driverId);
        out.writeInt(status);
        out.writeString(json.toString());
    }

    public static final Parcelable.Creator<OfficeData> CREATOR = new Parcelable.Creator<OfficeData>() {
        public OfficeData createFromParcel(Parcel in) {
            long localId = in.readLong();
            long driverId = in.readLong();
            int status = in.readInt();
            OfficeData office;
            try {
                // The JSON constructor sets status from the JSON; the parcelled status is assigned
                // afterwards so the local value wins.
                office = new OfficeData(new JSONObject(in.readString()));
            } catch (JSONException e) {
                office = new OfficeData(new JSONObject());
            }
            office.localId = localId;
            office.driverId = driverId;
            office.status = status;
            return office;
        }

        public OfficeData[] newArray(int size) {
            return new OfficeData[size];
        }
    };
}
