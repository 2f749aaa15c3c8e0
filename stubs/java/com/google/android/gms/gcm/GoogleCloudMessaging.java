// Stand-in for Google Play services GCM registration: the id is generated once per install and kept in prefs.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
    private static final String KEY = "registration_id";
    private final SharedPreferences prefs;

    private GoogleCloudMessaging(Context context) {
        prefs = context.getSharedPreferences("gcm_stand_in", Context.MODE_PRIVATE);
    }

    public static GoogleCloudMessaging getInstance(Context context) {
        return new GoogleCloudMessaging(context.getApplicationContext());
    }

    /**
     * Ignores the sender ids and contacts no server, unlike GCM. It returns a random UUID kept in
     * prefs.
     */
    public String register(String... senderIds) throws IOException {
        String id = prefs.getString(KEY, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, id).commit();
        }
        Log.d("GCM", "registered " + id);
        return id;
    }
}
