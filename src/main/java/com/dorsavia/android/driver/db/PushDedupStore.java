/*
 * Decides whether a push-related item has been seen before by keeping each key in the push_keys
 * table. isNew checks and records in one synchronized step, and the typed helpers build the key
 * from each model under a fixed type name.
 */
package com.dorsavia.android.driver.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.dorsavia.android.driver.model.BookingCancelRequestData;
import com.dorsavia.android.driver.model.BookingCompleteRequestData;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.model.PingData;
import com.dorsavia.android.driver.model.PushMessageData;

/**
 * Remembers every (type, reference, creation) seen: the first one is new, a repeat is not.
 */
public class PushDedupStore {

    private static PushDedupStore instance;

    private PushDedupStore() {
    }

    public static synchronized PushDedupStore getInstance(Context context) {
        if (instance == null) {
            instance = new PushDedupStore();
        }
        return instance;
    }

    /**
     * A missing value is kept as "", so it still matches its repeats.
     */
    public synchronized boolean isNew(String type, String referenceId, String creation) {
        // Example: isNew(null, "42", null) checks and stores ("", "42", ""), so a later call with
        // empty strings counts as the same key.
        String[] key = new String[]{type != null ? type : "", referenceId != null ? referenceId : "",
                creation != null ? creation : ""};
        SQLiteDatabase db = DriverDatabase.open();
        // The check and the insert run in one synchronized method on the single instance, so two
        // threads offering the same key cannot both get true.
        if (DatabaseUtils.queryNumEntries(db, "push_keys", "type=? AND reference=? AND creation=?", key) > 0) {
            return false;
        }
        ContentValues v = new ContentValues();
        v.put("type", key[0]);
        v.put("reference", key[1]);
        v.put("creation", key[2]);
        db.insert("push_keys", null, v);
        return true;
    }

    public boolean isNewPush(PushMessageData data, String creation) {
        // The key type is the push's own type, so a push and a typed request about the same
        // booking stay apart only if their type strings differ.
        return isNew(data.getType(), data.getReferenceId(), creation);
    }

    public boolean isNewCompleteRequest(BookingCompleteRequestData request, String creation) {
        return isNew("completed-booking", request.getBookingPk(), creation);
    }

    public boolean isNewCancelRequest(BookingCancelRequestData request, String creation) {
        return isNew("cancelled-booking", request.getBookingPk(), creation);
    }

    public boolean isNewMessage(MessageData message, String creation) {
        return isNew("message", message.getPk(), creation);
    }

    public boolean isNewPing(PingData ping, String creation) {
        // The ping's pk and creation are joined into the reference; a null in either becomes the
        // text "null".
        return isNew("ping", ping.getPk() + ping.getCreation(), creation);
    }
}
