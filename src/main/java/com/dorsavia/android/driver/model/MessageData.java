/*
 * Holds one chat message and stores it per driver in the messages table: driver_id, pk, context_id
 * and date are separate columns for filtering and sorting, while every message field is serialized
 * into the json column. Messages arrive as JSON through the String constructor, get their driver
 * through initialize or setDriverId, and are written by save; findAll and findThread rebuild them
 * from rows through the Cursor constructor. The date column holds the creation time or, when none
 * is known, the time of the first save, and it orders every list.
 */
package com.dorsavia.android.driver.model;

import android.content.ContentValues;
import android.database.Cursor;

import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.db.DriverDatabase;
import com.dorsavia.android.driver.state.DriverStateManager;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A driver message (type 1 controller, 2 passenger, 3 system) of a thread (context id),
 * stored per driver in the messages table.
 */
public class MessageData {

    /**
     * Row id; -1 means not yet stored, which makes save insert.
     */
    private long id = -1;
    /**
     * -1 until initialize or setDriverId is called; save stores whatever value is here.
     */
    private long driverId = -1;
    private String pk;
    private String contextId;
    private int type;
    private String fromLogin;
    private String fromName;
    private String ownerLogin;
    private String body;
    private boolean read;
    private String replyTo;
    private String createdAt;
    private Date date;

    public MessageData() {
    }

    /**
     * Parses a message JSON; its date is its creation time.
     */
    public MessageData(String json) throws JSONException {
        // Missing strings read as null, a missing type as 0 and a missing read flag as false.
        JSONObject message = new JSONObject(json);
        pk = message.optString("pk", null);
        contextId = message.optString("context_id", null);
        type = message.optInt("type");
        fromLogin = message.optString("from_login", null);
        fromName = message.optString("from_name", null);
        ownerLogin = message.optString("owner_login", null);
        body = message.optString("body", null);
        read = message.optBoolean("read");
        replyTo = message.optString("reply_to", null);
        createdAt = message.optString("created_at", null);
        // created_at must hold decimal epoch milliseconds: "1000" gives a date one second after
        // the epoch, and a missing value gives a null date that save replaces with the current
        // time.
        date = getCreatedAtDate();
    }

    private MessageData(Cursor cursor) throws JSONException {
        // The row's date column replaces the date parsed from created_at, so a message saved
        // without created_at keeps the time it was first saved.
        this(cursor.getString(cursor.getColumnIndex("json")));
        id = cursor.getLong(cursor.getColumnIndex("_id"));
        driverId = cursor.getLong(cursor.getColumnIndex("driver_id"));
        date = new Date(cursor.getLong(cursor.getColumnIndex("date")));
    }

    private static ArrayList<MessageData> list(String selection, String... args) {
        ArrayList<MessageData> messages = new ArrayList<MessageData>();
        // Sorted by the date column, so results run oldest first.
        Cursor c = DriverDatabase.open().query("messages", null, selection, args, null, null, "date");
        try {
            while (c.moveToNext()) {
                messages.add(new MessageData(c));
            }
        } catch (JSONException e) {
            // rows are written by save(), so their JSON parses
        }
        c.close();
        return messages;
    }

    public static ArrayList<MessageData> findAll(long driverId) {
        return list("driver_id=?", String.valueOf(driverId));
    }

    /**
     * The thread's messages, oldest first.
     */
    public static ArrayList<MessageData> findThread(long driverId, String contextId) {
        return list("driver_id=? AND context_id=?", String.valueOf(driverId), contextId);
    }

    /**
     * Makes the message the signed-in driver's.
     */
    public void initialize() {
        // The driver id is read at call time, so a message initialized before a driver switch
        // stays with the earlier driver.
        driverId = DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId();
    }

    public long save() {
        ContentValues v = new ContentValues();
        v.put("driver_id", driverId);
        v.put("pk", pk);
        v.put("context_id", contextId);
        // Falls back to the time of saving when the message has no date, which happens when
        // created_at was missing and setDate was not called.
        v.put("date", date != null ? date.getTime() : System.currentTimeMillis());
        try {
            // Null fields are left out of the JSON because putting a null removes the key, and the
            // constructor reads them back as null.
            v.put("json", new JSONObject().put("pk", pk).put("context_id", contextId).put("type", type)
                    .put("from_login", fromLogin).put("from_name", fromName).put("owner_login", ownerLogin)
                    .put("body", body).put("read", read).put("reply_to", replyTo)
                    .put("created_at", createdAt).toString());
        } catch (JSONException e) {
            // Nothing is written and the id is left unchanged when the JSON cannot be built.
            return -1;
        }
        // The id returned by insert is kept, so a second save of the same object updates its row
        // instead of adding another.
        if (id < 0) {
            id = DriverDatabase.open().insert("messages", null, v);
        } else {
            DriverDatabase.open().update("messages", v, "_id=?", new String[]{String.valueOf(id)});
        }
        return id;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }

    public String getPk() {
        return pk;
    }

    public String getContextId() {
        return contextId;
    }

    public void setContextId(String contextId) {
        this.contextId = contextId;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getFromLogin() {
        return fromLogin;
    }

    public void setFromLogin(String fromLogin) {
        this.fromLogin = fromLogin;
    }

    public String getFromName() {
        return fromName;
    }

    public void setFromName(String fromName) {
        this.fromName = fromName;
    }

    public void setOwnerLogin(String ownerLogin) {
        this.ownerLogin = ownerLogin;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public String getReplyTo() {
        return replyTo;
    }

    public void setReplyTo(String replyTo) {
        this.replyTo = replyTo;
    }

    /**
     * createdAt is epoch milliseconds as a string.
     */
    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public Date getCreatedAtDate() {
        // Builds a new Date on each call; only the constructor copies it into date, so
        // setCreatedAt alone does not change the date that save stores.
        return createdAt != null ? new Date(Long.parseLong(createdAt)) : null;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
