/*
 * Keeps one driver account on the device as a row of the profiles table: pk, username and name are
 * copied into their own columns for lookups, and the whole profile is serialized into the json
 * column. readJson and toJson are the only mapping between fields and JSON keys, and database
 * loads, save and parcelling all go through them, so a new field must be added to both to survive
 * any of these. load and the private Cursor constructor read a row back, while save picks update
 * or insert by local id, then by pk. copyFrom merges a fresh server copy into a stored profile.
 */
package com.dorsavia.android.driver.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.db.DriverDatabase;
import com.dorsavia.android.driver.util.LocationUtils;

import logging.AppLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A driver account stored on the device (table profiles), with its tokens, PIN and tracking
 * settings. The row's json holds every field under the keys of the server's driver object.
 */
public class DriverProfileData implements Parcelable {

    /**
     * Row id in the profiles table; it stays -1 until the profile is loaded, matched by pk in
     * save, or inserted, and delete matches no row while it is -1.
     */
    private long localId = -1;
    private String pk;
    private String username;
    private String name;
    private String email;
    private String trackingEntityId;
    private String licenseExpiry;
    private String notificationText;
    private String pin;
    private String accessToken;
    private String refreshToken;
    private boolean signedIn;
    private int status;
    private String trackingEngine;
    private String trackingMeasure;
    private int trackingFrequency;
    private int trackingIdleFrequency;

    public DriverProfileData() {
    }

    public DriverProfileData(JSONObject json) {
        readJson(json);
    }

    /**
     * The json column supplies every field and _id supplies localId; the pk, username and name
     * columns are only duplicates used for lookups.
     */
    private DriverProfileData(Cursor cursor) throws JSONException {
        readJson(new JSONObject(cursor.getString(cursor.getColumnIndex("json"))));
        localId = cursor.getLong(cursor.getColumnIndex("_id"));
    }

    /**
     * Missing string keys read as null, a missing signed_in as false and missing numbers as 0, so
     * a profile built from an empty object has status 0 and no tokens.
     */
    private void readJson(JSONObject json) {
        pk = json.optString("pk", null);
        username = json.optString("username", null);
        name = json.optString("name", null);
        email = json.optString("email", null);
        trackingEntityId = json.optString("tracking_entity_id", null);
        licenseExpiry = json.optString("license_expiry", null);
        notificationText = json.optString("notification_text", null);
        pin = json.optString("pin", null);
        accessToken = json.optString("access_token", null);
        refreshToken = json.optString("refresh_token", null);
        signedIn = json.optBoolean("signed_in");
        status = json.optInt("status");
        trackingEngine = json.optString("tracking_engine", null);
        trackingMeasure = json.optString("tracking_measure", null);
        trackingFrequency = json.optInt("tracking_frequency");
        trackingIdleFrequency = json.optInt("tracking_idle_frequency");
    }

    /**
     * On Android's JSONObject, putting a null value removes the key, so null fields are left out
     * here and come back as null through readJson.
     */
    private JSONObject toJson() throws JSONException {
        return new JSONObject().put("pk", pk).put("username", username).put("name", name)
                .put("email", email).put("tracking_entity_id", trackingEntityId)
                .put("license_expiry", licenseExpiry).put("notification_text", notificationText)
                .put("pin", pin).put("access_token", accessToken).put("refresh_token", refreshToken)
                .put("signed_in", signedIn).put("status", status)
                .put("tracking_engine", trackingEngine).put("tracking_measure", trackingMeasure)
                .put("tracking_frequency", trackingFrequency)
                .put("tracking_idle_frequency", trackingIdleFrequency);
    }

    /**
     * Copies the fields the server's driver object carries.
     */
    public void copyFrom(DriverProfileData other) {
        // Only the values the server sends are taken; pin, tokens, signedIn and the tracking
        // settings keep this profile's own values, so merging a server copy leaves the device's
        // sign-in state and PIN as they were.
        pk = other.pk;
        username = other.username;
        name = other.name;
        email = other.email;
        trackingEntityId = other.trackingEntityId;
        licenseExpiry = other.licenseExpiry;
        notificationText = other.notificationText;
        status = other.status;
    }

    /**
     * Returns null both when no row has this id and when its json column does not parse; the
     * cursor is closed in both cases.
     */
    public static DriverProfileData load(long localId) {
        DriverProfileData profile = null;
        Cursor c = DriverDatabase.open().query("profiles", null, "_id=?",
                new String[]{String.valueOf(localId)}, null, null, null);
        try {
            if (c.moveToFirst()) {
                profile = new DriverProfileData(c);
            }
        } catch (JSONException e) {
            AppLog.error("[DRIVER PROFILE] stored profile is unreadable, id = " + localId);
        }
        c.close();
        return profile;
    }

    /**
     * Every stored account: _id, pk, username, name, json.
     */
    public static CursorHelper loadAccounts() {
        // Passes no selection and no order, so every account row comes back in the database's own
        // order.
        return DriverDatabase.query("profiles", null, null, null);
    }

    /**
     * Updates this profile's row, or the row with the same pk, or inserts one. Returns the
     * local id.
     */
    public long save() {
        ContentValues v = new ContentValues();
        v.put("pk", pk);
        v.put("username", username);
        v.put("name", name);
        try {
            v.put("json", toJson().toString());
        } catch (JSONException e) {
            AppLog.error("[DRIVER PROFILE] cannot store profile " + username);
            return -1;
        }
        // A profile with no local id but a known pk reuses the row already stored for that pk, so
        // saving a profile built from server JSON updates the existing account instead of adding a
        // second row. Example: localId -1 and pk "7" already stored under _id 3, so the update
        // goes to row 3 and 3 is returned.
        if (localId < 0 && pk != null) {
            Cursor c = DriverDatabase.open().query("profiles", new String[]{"_id"}, "pk=?",
                    new String[]{pk}, null, null, null);
            if (c.moveToFirst()) {
                localId = c.getLong(0);
            }
            c.close();
        }
        // SQLiteDatabase.insert returns -1 on failure; localId then stays negative and the next
        // save tries to insert again.
        if (localId < 0) {
            localId = DriverDatabase.open().insert("profiles", null, v);
        } else {
            DriverDatabase.open().update("profiles", v, "_id=?", new String[]{String.valueOf(localId)});
        }
        return localId;
    }

    /**
     * Returns true only when a row with this local id was removed; the fields in memory, localId
     * included, are left as they were.
     */
    public boolean delete() {
        return DriverDatabase.open().delete("profiles", "_id=?",
                new String[]{String.valueOf(localId)}) > 0;
    }

    public long getLocalId() {
        return localId;
    }

    public String getPk() {
        return pk;
    }

    public void setPk(String pk) {
        this.pk = pk;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTrackingEntityId(String trackingEntityId) {
        this.trackingEntityId = trackingEntityId;
    }

    public String getLicenseExpiry() {
        return licenseExpiry;
    }

    /**
     * False when no expiry is known or it does not parse.
     */
    public boolean isLicenseExpired() {
        // Example: an expiry that parses to one second before now gives true; the same expiry one
        // second after now gives false.
        Long expiry = LocationUtils.parseRfc3339ToMillis(licenseExpiry);
        return expiry != null && expiry.longValue() < System.currentTimeMillis();
    }

    public String getNotificationText() {
        return notificationText;
    }

    /**
     * "NONE" stands for no PIN.
     */
    public void setPin(String pin) {
        this.pin = pin;
    }

    public boolean isPinSet() {
        // Null, an empty string and "NONE" all count as no PIN.
        return pin != null && pin.length() > 0 && !"NONE".equals(pin);
    }

    public String getPinMode() {
        return isPinSet() ? "PIN" : "NONE";
    }

    public boolean isPinValid(String pin) {
        // False whenever no PIN is set, so entering "NONE" or an empty string never matches.
        return isPinSet() && this.pin.equals(pin);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getRefreshToken() {
        return refreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setSignedIn(boolean signedIn) {
        this.signedIn = signedIn;
    }

    /**
     * The request mode: 1 available, 2 on a break, 3 going home, 4 flag down.
     */
    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setTrackingEngine(String trackingEngine) {
        this.trackingEngine = trackingEngine;
    }

    public void setTrackingMeasure(String trackingMeasure) {
        this.trackingMeasure = trackingMeasure;
    }

    public void setTrackingFrequency(int trackingFrequency) {
        this.trackingFrequency = trackingFrequency;
    }

    public void setTrackingIdleFrequency(int trackingIdleFrequency) {
        this.trackingIdleFrequency = trackingIdleFrequency;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // localId travels beside the JSON because toJson leaves it out; CREATOR reads the two back
        // in this same order.
        out.writeLong(localId);
        try {
            out.writeString(toJson().toString());
        } catch (JSONException e) {
            // A profile that cannot be serialized is written as an empty object, which the
            // receiving side reads as a profile with every field unset.
            out.writeString("{}");
        }
    }

    public static final Parcelable.Creator<DriverProfileData> CREATOR = new Parcelable.Creator<DriverProfileData>() {
        public DriverProfileData createFromParcel(Parcel in) {
            long localId = in.readLong();
            DriverProfileData profile;
            try {
                // A string that does not parse gives an empty profile, but the local id is still
                // restored below so the receiver can load the row again.
                profile = new DriverProfileData(new JSONObject(in.readString()));
            } catch (JSONException e) {
                profile = new DriverProfileData();
            }
            profile.localId = localId;
            return profile;
        }

        public DriverProfileData[] newArray(int size) {
            return new DriverProfileData[size];
        }
    };
}
