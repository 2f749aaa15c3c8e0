/*
 * Sends each push type as a GCM broadcast and checks that the app handles it, acknowledges it
 * where the type calls for that, logs it in push_messages and releases its wake-lock count. It
 * then checks that a repeat of the same push is logged as duplicate or invalid and handled no
 * further. The class itself subscribes to the EventBus, so events collects office pks, hunting
 * counts and subscriber exceptions for handled and for the 404 check. Every push runs deliver,
 * then a wait on handled, then settle, in that order.
 */
package com.dorsavia.android.driver.core;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;

import com.dorsavia.android.driver.AppTestBase;
import com.dorsavia.android.driver.db.DriverDatabase;
import com.dorsavia.android.driver.event.OfficeStageEvent;
import com.dorsavia.android.driver.event.OfficeUpdatedEvent;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.service.NetworkService;
import com.dorsavia.android.driver.state.BookingManager;
import com.dorsavia.android.driver.state.DriverStateManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.Map;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.SubscriberExceptionEvent;

/** Each push type as a GCM broadcast through onGcmMessage to its manager. */
public class PushTest extends AppTestBase {

    final ArrayList<Object> events = new ArrayList<Object>();
    long driverId;

    public void onEvent(OfficeUpdatedEvent e) {
        events.add(e.getOfficePk());
    }

    public void onEvent(OfficeStageEvent e) {
        events.add(e.getHuntingCount());
    }

    public void onEvent(SubscriberExceptionEvent e) {
        // A subscriber exception lands in events, so the exact-list check in the 404 case fails if
        // any subscriber threw.
        events.add(e.throwable);
    }

    /** Broadcasts the extras as GCM does, then runs each NetworkService the app started. */
    private void deliver(Map<String, String> extras) throws Exception {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
        for (Map.Entry<String, String> e : extras.entrySet()) {
            intent.putExtra(e.getKey(), e.getValue());
        }
        app.sendBroadcast(intent);
        // Idling the main looper runs the receiver, which queues the service start.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
        Intent service;
        // Drains every service start Robolectric recorded and runs only NetworkService ones, since
        // recorded starts are not run on their own.
        while ((service = Shadows.shadowOf(app).getNextStartedService()) != null) {
            if (service.getComponent().getClassName().equals(NetworkService.class.getName())) {
                Robolectric.buildService(NetworkService.class, service).create().startCommand(0, 1);
            }
        }
    }

    private String query(String sql, String... args) {
        return DatabaseUtils.stringForQuery(DriverDatabase.open(), sql, args);
    }

    private int wakeLockCount() throws Exception {
        // heldWakeLockCount is a private field of WebnetApplication, read by reflection.
        java.lang.reflect.Field f = WebnetApplication.class.getDeclaredField("heldWakeLockCount");
        f.setAccessible(true);
        return f.getInt(app);
    }

    private JSONObject last(String list) throws Exception {
        JSONArray a = server.getState().getJSONArray(list);
        return a.getJSONObject(a.length() - 1);
    }

    /** Waits for the push's wake-lock counts to be released, then checks the acks and the row. */
    private void settle(String type, int acks, String status) throws Exception {
        // Polls up to 100 times at 50 ms, about five seconds, for the count to fall back to 1.
        for (int i = 0; i < 100 && wakeLockCount() != 1; i++) {
            runFor(50);
        }
        // the offer screen keeps the count of the booking push until it closes
        assertEquals(type, 1, wakeLockCount());
        assertEquals(type, acks, server.getState().getJSONArray("acks").length());
        assertEquals(type, status, query("SELECT status FROM push_messages ORDER BY _id DESC LIMIT 1"));
    }

    /** Whether the push's manager did its part. */
    private boolean handled(String type) throws Exception {
        switch (type) {
            case "booking":
                Intent offer = nextStartedActivity();
                // This consumes the next started activity, so the null check after each repeat
                // sees only activities started later.
                return offer != null && offer.getComponent().getClassName().endsWith(".BookingOfferActivity");
            case "updated-booking":
                return BookingData.loadByPk(driverId, "b-1001") != null;
            case "completed-booking":
                return BookingData.loadByPk(driverId, "b-1001").getBookingPhase() == 81;
            case "cancelled-booking":
                return BookingManager.getInstance(app).getActivePhase() == 80
                        && BookingData.loadByPk(driverId, "b-1002").getBookingPhase() == 80;
            case "message":
                ArrayList<MessageData> thread = MessageData.findThread(driverId, "t-1");
                // The newest message in thread t-1 must carry the pushed body.
                return thread.get(thread.size() - 1).getBody().equals("Rank 3 please");
            case "ping":
                return last("pings").getBoolean("answered");
            case "update-driver-settings":
                return query("SELECT json FROM profiles WHERE _id=?", "" + driverId).contains("\"tracking_frequency\":25");
            case "office-stage":
                // The stage push for o-1 with "hunting" gives a hunting count of 1 and stores
                // status 4.
                return events.contains(1) && OfficeData.find(driverId, "o-1").getStatus() == 4;
            case "update-fleet":
                return events.contains("o-2") && OfficeData.find(driverId, "o-2") != null;
            default:
                // location-request has nothing to check beyond the ack and the logged row.
                return true;
        }
    }

    @Test
    public void eachTypeReachesItsManagerOnce() throws Exception {
        driverId = signIn().getLocalId();
        EventBus.getDefault().register(this);
        // The settings push is expected to pull this frequency into the stored profile.
        server.getState().getJSONArray("drivers").getJSONObject(0).getJSONObject("tracking").put("frequency", 25);
        // type, pk, arg, acknowledged, status of a repeat
        String[][] pushes = {{"booking", "b-1001", null, "1", "duplicate"},
                {"updated-booking", "b-1001", null, "1", "duplicate"},
                {"completed-booking", "b-1001", null, "1", "duplicate"},
                {"cancelled-booking", "b-1002", null, "1", "duplicate"},
                {"message", "t-1", "Rank 3 please", "1", "duplicate"},
                {"ping", null, null, "0", "duplicate"},
                {"update-driver-settings", null, null, "0", "duplicate"},
                {"office-stage", "o-1", "hunting", "1", "invalid"},
                {"update-fleet", "o-2", null, "1", "invalid"},
                {"location-request", null, null, "1", "duplicate"}};
        for (final String[] p : pushes) {
            // Expected ack total after this push: with 4 acks stored, a message push expects 5,
            // while ping and update-driver-settings keep 4.
            int acks = server.getState().getJSONArray("acks").length() + Integer.parseInt(p[3]);
            Map<String, String> extras = server.push(p[0], p[1], p[2]);
            deliver(extras);
            waitFor(() -> handled(p[0]));
            // The first row of an office-stage or update-fleet push has a null status; the other
            // types read "ok".
            settle(p[0], acks, p[4].equals("invalid") ? null : "ok");
            if (p[3].equals("1")) {
                // The newest ack names the push type.
                assertEquals(p[0], last("acks").getString("type"));
            }
            // Delivering the same extras again must not grow the ack total, and the new row gets
            // the repeat status.
            deliver(extras);
            settle(p[0], acks, p[4]);
            // The repeat starts no second offer or other screen.
            assertEquals(p[0], null, nextStartedActivity());
        }
        // signed out: a push is dropped without a row or a wake lock
        DriverStateManager.getInstance(app).logout(true);
        waitFor(() -> DriverStateManager.getInstance(app).isLoggedOut());
        // Row count as text, compared after a push delivered while signed out.
        String rows = query("SELECT COUNT(*) FROM push_messages");
        deliver(server.push("message", "t-1", null));
        assertEquals(rows, query("SELECT COUNT(*) FROM push_messages"));
        assertEquals(1, wakeLockCount());
    }

    /** The server no longer has the driver in the office (404): each subscriber takes the empty update. */
    @Test
    public void fleetUpdateOfAnOfficeThatDroppedTheDriver() throws Exception {
        signIn();
        EventBus.getDefault().register(this);
        // Loading o-1 returns 404, as when the office no longer has the driver.
        server.fail("/offices/o-1", 404);
        deliver(server.push("update-fleet", "o-1", null));
        waitFor(() -> events.contains("o-1"));
        // Only the update event with the pk arrives: no stage event and no subscriber exception.
        assertEquals("[o-1]", events.toString());
    }
}
