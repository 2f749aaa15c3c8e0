/*
 * Null-tolerant JSON getters that all pass through one gate, has, which rejects a null object and
 * a missing or JSON-null key before any opt call runs. The getValue overloads are chosen by the
 * type of the default and forward to the typed getters. The Integer and Double overloads read
 * through getDouble, where NaN marks an absent or non-numeric value.
 */
package com.cylavik.toast;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Getters that never throw: a null object, a missing key or a JSON null give the default (null
 * where there is none).
 */
public final class JsonUtils {

    // --------------------------------------------------
    // PUBLIC
    // --------------------------------------------------

    public static String getString(JSONObject json, String key) {
        return getString(json, key, null);
    }

    public static String getString(JSONObject json, String key, String def) {
        return has(json, key) ? json.optString(key, def) : def;
    }

    public static String getValue(JSONObject json, String key, String def) {
        return getString(json, key, def);
    }

    /** A value that is not a number also gives the default. */
    public static int getInt(JSONObject json, String key, int def) {
        return has(json, key) ? json.optInt(key, def) : def;
    }

    public static Integer getInteger(JSONObject json, String key, int def) {
        return Integer.valueOf(getInt(json, key, def));
    }

    public static int getValue(JSONObject json, String key, int def) {
        return getInt(json, key, def);
    }

    public static Integer getValue(JSONObject json, String key, Integer def) {
        double value = getDouble(json, key);
        // The cast truncates toward zero, so 2.9 gives 2 and -2.9 gives -2; a value beyond int
        // range clamps to Integer.MAX_VALUE or MIN_VALUE.
        return Double.isNaN(value) ? def : Integer.valueOf((int) value);
    }

    public static Double getValue(JSONObject json, String key, Double def) {
        double value = getDouble(json, key);
        return Double.isNaN(value) ? def : Double.valueOf(value);
    }

    public static boolean getValue(JSONObject json, String key, boolean def) {
        return has(json, key) ? json.optBoolean(key, def) : def;
    }

    public static JSONObject getJSONObject(JSONObject json, String key) {
        return has(json, key) ? json.optJSONObject(key) : null;
    }

    public static JSONArray getJSONArray(JSONObject json, String key) {
        return getJSONArray(json, key, null);
    }

    public static JSONArray getJSONArray(JSONObject json, String key, JSONArray def) {
        // optJSONArray gives null when the value is not an array, so a key holding a string also
        // falls back to def.
        JSONArray array = has(json, key) ? json.optJSONArray(key) : null;
        return array != null ? array : def;
    }

    /** Never null: a missing array gives an empty one. */
    public static JSONArray getJsonArray(JSONObject json, String key) {
        // A new JSONArray on each call, so a caller can add to it without touching a shared
        // instance.
        return getJSONArray(json, key, new JSONArray());
    }

    // --------------------------------------------------
    // PRIVATE
    // --------------------------------------------------

    private static boolean has(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null, so one check covers both
        // cases.
        return json != null && !json.isNull(key);
    }

    private static double getDouble(JSONObject json, String key) {
        return has(json, key) ? json.optDouble(key) : Double.NaN;
    }
}
