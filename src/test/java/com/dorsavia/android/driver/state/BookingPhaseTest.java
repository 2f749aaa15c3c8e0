/*
 * Tests BookingManager phase changes against the fake server. BookingListener callbacks are
 * written as strings to calls, in the order they happen. BookingUpdateListener callbacks go to
 * updated. signedIn must register the update listener before signing in so it sees the refresh.
 * request then asks for a phase on the active booking and checks the exact callback sequence,
 * including callbacks that arrive late.
 */
package com.dorsavia.android.driver.state;

import static org.junit.Assert.assertEquals;

import com.dorsavia.android.driver.AppTestBase;
import com.dorsavia.android.driver.model.BookingData;

import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class BookingPhaseTest extends AppTestBase {

    /**
     * Each phase callback is written as a string so whole sequences can be compared.
     */
    final ArrayList<String> calls = new ArrayList<String>();

    final BookingListener listener = new BookingListener() {
        public void onStateChanged(int phase, BookingData b) {
            calls.add("changed " + phase + " " + b.getPk());
        }

        public void onStateChangeFailed(BookingData b, String message) {
            calls.add("failed");
        }

        public void onLoadingStarted(int phase) {
            calls.add("started " + phase);
        }

        public void onLoadingFinished(int phase) {
            calls.add("finished " + phase);
        }
    };

    final ArrayList<String> updated = new ArrayList<String>();

    final BookingUpdateListener actions = new BookingUpdateListener() {
        public void onBookingInserted(BookingData b) {
        }

        public void onBookingCompleted(BookingData b) {
        }

        public void onBookingUpdated(BookingData b) {
            updated.add(b.getPk());
        }

        public void onBookingsDeleted() {
        }

        public void onBookingsRefreshed() {
            updated.add("refreshed");
        }
    };

    /** Signs in and waits for the download that follows the login. */
    private BookingManager signedIn() throws Exception {
        BookingManager m = BookingManager.getInstance(app);
        // Registered before signIn, because the download that follows login sends
        // onBookingsRefreshed only once.
        m.addActionListener(actions);
        signIn();
        waitFor(() -> updated.contains("refreshed"));
        return m;
    }

    private void request(int phase, Object param, String... expected) throws Exception {
        calls.clear();
        BookingManager m = BookingManager.getInstance(app);
        m.requestPhaseChange(m.getActiveBooking(), phase, param);
        waitFor(() -> calls.size() == expected.length);
        // Waiting another 200 ms catches any extra callback that arrives late, so the list must
        // match exactly and not just in length.
        runFor(200);
        assertEquals(Arrays.asList(expected), calls);
    }

    @Test
    public void phaseChangeGoesToServerAndBack() throws Exception {
        signedIn().addPhaseListener(listener);
        long id = DriverStateManager.getInstance(app).getDriverId();
        JSONObject booking = server.getState().getJSONArray("bookings").getJSONObject(1);

        // started carries the phase the booking had, 15; changed and finished carry the new phase,
        // 20.
        request(20, null, "started 15", "changed 20 b-1002", "finished 20");
        assertEquals("on_way_to_job", booking.getString("current_status"));
        assertEquals(20, BookingData.loadByPk(id, "b-1002").getBookingPhase());

        // refused by the server: the phase stays and the next request is served
        server.fail("/bookings/b-1002/phase", 409);
        request(30, null, "started 20", "failed", "finished 20");
        server.fail("/bookings/b-1002/phase", 0);
        // The 65000 parameter reaches the server as phase_param.
        request(40, 65000L, "started 20", "changed 40 b-1002", "finished 40");
        assertEquals("passenger_on_board", booking.getString("current_status"));
        assertEquals(65000L, booking.getLong("phase_param"));

        // not allowed from phase 40: refused before any server call
        request(30, null, "started 40", "finished 40", "failed");
        assertEquals("passenger_on_board", booking.getString("current_status"));
    }

    private boolean post(BookingManager m, int kind, BookingData b) {
        // kind 0 posts the trip details, 1 the change to cash, and anything else the payment
        // update.
        return kind == 0 ? m.postUpdatedBooking(b, false)
                : kind == 1 ? m.postChangeBookingToCash(b) : m.postPaymentUpdate(b);
    }

    /** Trip details, change to cash, payment: one at a time, each frees the next when done. */
    @Test
    public void bookingPostsRunOneAtATime() throws Exception {
        BookingManager m = signedIn();
        BookingData b = m.getActiveBooking();
        b.setOverriddenPrice(30.0);
        b.setPaymentStatus("paid");
        for (int kind = 0; kind < 3; kind++) {
            updated.clear();
            assertEquals(true, post(m, kind, b));
            // A second post of the same kind while the first is still running is refused with
            // false.
            assertEquals(false, post(m, kind, b));
            waitFor(() -> updated.size() == 1);
            // After the first post reports onBookingUpdated, a new post of that kind is accepted
            // again.
            assertEquals(true, post(m, kind, b));
            waitFor(() -> updated.size() == 2);
        }
        JSONObject booking = server.getState().getJSONArray("bookings").getJSONObject(1);
        // The overridden price of 30.0, the cash payment method and the paid status all reach the
        // server record.
        assertEquals(30.0, booking.getDouble("total_price"), 0);
        assertEquals("cash", booking.getString("payment_method"));
        assertEquals("paid", booking.getString("payment_status"));
    }
}
