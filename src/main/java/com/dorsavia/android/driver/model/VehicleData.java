/*
 * Wraps one vehicle's server JSON and mirrors it into the vehicles table, where pk, model id, type
 * id and the active flag get their own columns beside the full JSON text. Objects built from JSON
 * start unsaved: save() inserts them once and then updates the same row, while objects read from a
 * cursor already carry their row id. Most getters read straight from the JSON and return null or 0
 * when a key is absent. The active flag is held in its own field because activateFor changes it in
 * the table without touching the JSON.
 */
package com.dorsavia.android.driver.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.db.DriverDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A driver's vehicle as the server describes it (kept as JSON, with its "model" and "type"
 * objects), stored in the vehicles table. The active flag is the one changed locally.
 */
public class VehicleData {

    /**
     * -1 marks a vehicle that is not yet in the table; save() uses this to choose insert over
     * update.
     */
    private long id = -1;
    private long driverId = -1;
    private boolean active;
    private JSONObject json;

    /**
     * Takes the active flag from the JSON, false when the key is missing; id and driver stay -1
     * until setDriverId and save are called.
     */
    public VehicleData(JSONObject json) {
        this.json = json;
        active = json.optBoolean("active");
    }

    /**
     * Stored JSON that cannot be parsed becomes an empty object, so every JSON getter then returns
     * null or 0 rather than throwing.
     */
    public VehicleData(Cursor cursor) {
        try {
            json = new JSONObject(cursor.getString(cursor.getColumnIndex("json")));
        } catch (JSONException e) {
            json = new JSONObject();
        }
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        driverId = cursor.getLong(cursor.getColumnIndex("driver_id"));
        active = cursor.getInt(cursor.getColumnIndex("active")) == 1;
    }

    /**
     * The stored JSON of any vehicle matching the selection, or null.
     */
    static JSONObject findJson(String selection, String arg) {
        // Only the first matching row is used. VehicleModel and VehicleType pass model_id or
        // type_id here so they can read the nested object from any vehicle that has it.
        Cursor c = DriverDatabase.open().query("vehicles", null, selection, new String[]{arg},
                null, null, null);
        JSONObject json = c.moveToFirst() ? new VehicleData(c).json : null;
        c.close();
        return json;
    }

    public static CursorHelper query(long driverId) {
        return DriverDatabase.query("vehicles", "driver_id=?", new String[]{String.valueOf(driverId)}, null);
    }

    public static VehicleData findById(long id) {
        Cursor c = DriverDatabase.open().query("vehicles", null, "_id=?",
                new String[]{String.valueOf(id)}, null, null, null);
        VehicleData vehicle = c.moveToFirst() ? new VehicleData(c) : null;
        c.close();
        return vehicle;
    }

    public static void deleteForDriver(long driverId) {
        DriverDatabase.open().delete("vehicles", "driver_id=?", new String[]{String.valueOf(driverId)});
    }

    public long save() {
        ContentValues v = new ContentValues();
        v.put("driver_id", driverId);
        v.put("pk", getPk());
        v.put("model_id", getModelId());
        v.put("type_id", getTypeId());
        v.put("active", active ? 1 : 0);
        v.put("json", json.toString());
        // The first save assigns id from the insert, so later calls update that row. An insert
        // failure leaves id at -1, and the next save tries to insert again.
        if (id < 0) {
            id = DriverDatabase.open().insert("vehicles", null, v);
        } else {
            DriverDatabase.open().update("vehicles", v, "_id=?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    /**
     * Makes this the driver's only active vehicle.
     */
    public boolean activateFor(long driverId) {
        // Clears the flag on all of the driver's vehicles first and then sets it on this one, so
        // at most one stays active. If this row's id or driver does not match, for example id -1
        // before save, the second update touches 0 rows: the driver ends with no active vehicle
        // and this object's flag is false.
        ContentValues v = new ContentValues();
        v.put("active", 0);
        DriverDatabase.open().update("vehicles", v, "driver_id=?", new String[]{String.valueOf(driverId)});
        // Overwrites the 0 put above in the same ContentValues.
        v.put("active", 1);
        active = DriverDatabase.open().update("vehicles", v, "_id=? AND driver_id=?",
                new String[]{String.valueOf(id), String.valueOf(driverId)}) > 0;
        return active;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public long getId() {
        return id;
    }

    public String getPk() {
        return json.optString("pk", null);
    }

    public boolean isActive() {
        return active;
    }

    public String getRegistrationNumber() {
        return json.optString("registration_number", null);
    }

    public String getDescription() {
        return json.optString("description", null);
    }

    /**
     * 0 when unknown.
     */
    public int getYear() {
        return json.optInt("year");
    }

    public int getMaxPassengers() {
        return json.optInt("max_passengers");
    }

    public int getMaxLuggage() {
        return json.optInt("max_luggage");
    }

    /**
     * Null when the model object or its id is missing; save() stores this value in model_id, which
     * findJson lookups use.
     */
    public String getModelId() {
        JSONObject model = json.optJSONObject("model");
        return model != null ? model.optString("id", null) : null;
    }

    public String getTypeId() {
        JSONObject type = json.optJSONObject("type");
        return type != null ? type.optString("id", null) : null;
    }

    /**
     * A vehicle without a colour name shows the "other" colour.
     */
    public VehicleColor getColor() {
        return new VehicleColor(json.optString("color", "other"));
    }
}
