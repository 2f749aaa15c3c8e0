/*
 * Maps one logged push message between a Java object, a row of the push_messages table and a
 * Parcel. Rows come in through the Cursor constructor, which find uses, and go out through
 * values(), which insert and update share. The Parcel path writes and reads the same eight fields
 * in one fixed order. The payload is held as a parsed JSONObject and is stored or parcelled as its
 * string form, so a payload that cannot be parsed comes back as an empty object.
 */
package com.dorsavia.android.driver.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.db.DriverDatabase;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A received push message as logged in the push_messages table, with the status its handling
 * gave it ("ok", "duplicate", "invalid", "unknown").
 */
public class PushMessageData implements Parcelable {

    /**
     * -1 until insert() stores the row and keeps the id SQLite returns; update() matches rows on
     * this id, so before insert it changes no row and returns false.
     */
    private long id = -1;
    private long driverId = -1;
    /**
     * Defaults to the moment of creation; stored and parcelled as epoch milliseconds.
     */
    private Date date = new Date();
    private String channel;
    private String type;
    private String status;
    private String referenceId;
    private JSONObject payload = new JSONObject();

    public PushMessageData() {
    }

    /**
     * Columns are looked up by name, so the cursor must include every column of push_messages, as
     * a query with a null column list does.
     */
    public PushMessageData(Cursor cursor) {
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        driverId = cursor.getLong(cursor.getColumnIndex("driver_id"));
        date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
        channel = cursor.getString(cursor.getColumnIndex("channel"));
        type = cursor.getString(cursor.getColumnIndex("type"));
        status = cursor.getString(cursor.getColumnIndex("status"));
        referenceId = cursor.getString(cursor.getColumnIndex("reference_id"));
        setPayloadString(cursor.getString(cursor.getColumnIndex("payload")));
    }

    /**
     * Text that JSONObject cannot parse leaves an empty payload instead of throwing, so getSubType
     * and toString still work on a damaged row.
     */
    private void setPayloadString(String json) {
        try {
            payload = new JSONObject(json);
        } catch (JSONException e) {
            payload = new JSONObject();
        }
    }

    /**
     * Newest first.
     */
    public static CursorHelper query(long driverId) {
        return DriverDatabase.query("push_messages", "driver_id=?", new String[]{String.valueOf(driverId)}, "_id DESC");
    }

    /**
     * The driver id is part of the match, so an id that belongs to another driver yields null just
     * as a missing id does; the cursor is closed before returning.
     */
    public static PushMessageData find(long driverId, long id) {
        Cursor c = DriverDatabase.open().query("push_messages", null, "driver_id=? AND _id=?",
                new String[]{String.valueOf(driverId), String.valueOf(id)}, null, null, null);
        PushMessageData message = c.moveToFirst() ? new PushMessageData(c) : null;
        c.close();
        return message;
    }

    public static void deleteForDriver(long driverId) {
        DriverDatabase.open().delete("push_messages", "driver_id=?", new String[]{String.valueOf(driverId)});
    }

    /**
     * Leaves out _id, so insert lets SQLite assign it and update never rewrites the key.
     */
    private ContentValues values() {
        ContentValues v = new ContentValues();
        v.put("driver_id", driverId);
        v.put("date", date.getTime());
        v.put("channel", channel);
        v.put("type", type);
        v.put("status", status);
        v.put("reference_id", referenceId);
        v.put("payload", payload.toString());
        return v;
    }

    /**
     * SQLiteDatabase.insert returns -1 on failure, and that value is then kept as the id.
     */
    public long insert() {
        id = DriverDatabase.open().insert("push_messages", null, values());
        return id;
    }

    public boolean update() {
        return DriverDatabase.open().update("push_messages", values(), "_id=?",
                new String[]{String.valueOf(id)}) > 0;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public Date getDate() {
        return date;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * The payload's "sub_type", or null.
     */
    public String getSubType() {
        return payload.optString("sub_type", null);
    }

    public String getStatus() {
        return status;
    }

    public PushMessageData setStatus(String status) {
        this.status = status;
        return this;
    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public JSONObject getPayload() {
        return payload;
    }

    public void setPayload(JSONObject payload) {
        this.payload = payload;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in CREATOR.createFromParcel field for
        // field; swapping two writes would put values into the wrong fields.
        out.writeLong(id);
        out.writeLong(driverId);
        out.writeLong(date.getTime());
        out.writeString(channel);
        out.writeString(type);
        out.writeString(status);
        out.writeString(referenceId);
        out.writeString(payload.toString());
    }

    public static final Parcelable.Creator<PushMessageData> CREATOR = new Parcelable.Creator<PushMessageData>() {
        public PushMessageData createFromParcel(Parcel in) {
            // Fields are assigned directly because there are no setters for id, driverId or date;
            // the payload goes through setPayloadString so that a bad string yields an empty
            // object.
            PushMessageData message = new PushMessageData();
            message.id = in.readLong();
            message.driverId = in.readLong();
            message.date = new Date(in.readLong());
            message.channel = in.readString();
            message.type = in.readString();
            message.status = in.readString();
            message.referenceId = in.readString();
            message.setPayloadString(in.readString());
            return message;
        }

        public PushMessageData[] newArray(int size) {
            return new PushMessageData[size];
        }
    };
}
