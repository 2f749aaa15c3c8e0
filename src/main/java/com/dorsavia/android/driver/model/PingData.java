package com.dorsavia.android.driver.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ping from the dispatcher (push "ping"), answered with its pk and creation.
 */
public class PingData {

    private final String pk;
    private final String creation;

    public PingData(String json) throws JSONException {
        JSONObject ping = new JSONObject(json);
        pk = ping.getString("pk");
        creation = ping.optString("creation", "");
    }

    public String getPk() {
        return pk;
    }

    public String getCreation() {
        return creation;
    }
}
