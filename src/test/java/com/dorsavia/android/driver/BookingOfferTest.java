/*
 * Tests the booking offer, details and list screens against the test dispatch server. Each test
 * signs in, then drives the app through helper calls inherited from the base class, edits the
 * server's JSON state in place and sends pushes. It then checks both the screens and what the
 * server recorded. The server is shared by all tests, so changes made to its settings are put back
 * once they have been used.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dorsavia.android.driver.fragment.*;
import com.fabe.android.driver.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BookingOfferTest extends BookingTestBase {

    String answer() throws Exception {
        // The server records how each offer was answered in offer_answer.source; the tests compare
        // it with user-accept, user-decline, timeout-decline and timeout-accept.
        return booking("b-1001").getJSONObject("offer_answer").getString("source");
    }

    @Test
    public void acceptOpensDetails() throws Exception {
        signIn();
        Location here = new Location("network");
        here.setLatitude(51.51);
        here.setLongitude(-0.12);
        // A last known network fix near the pickup lets the offer screen show a distance, here
        // 0.67 mi.
        shadowOf((LocationManager) app.getSystemService("location")).setLastKnownLocation("network", here);
        Activity a = offer("b-1001", 10, 30);
        String shown = texts(view(a, android.R.id.content));
        assertTrue(shown, shown.startsWith("|City Cabs|£42.50|"));
        assertTrue(shown, shown.endsWith("|1 Station Road|AB1 2CD|0.67 mi|Accept|30|30 s left|Decline|Decline"));
        // Two seconds off the 30 s offer leaves the countdown at 28 s.
        idle(2);
        assertEquals("28 s left", text(a, R.id.text_seconds_left));
        // refused by the server: the driver is told and may try again
        server.fail("/bookings/b-1001/accept", 500);
        click(a, R.id.button_ok);
        waitFor(() -> "Accept booking failed! Please check network coverage. ".equals(toast()));
        // A failed accept keeps the offer open, so the second click below can still accept it.
        assertFalse(a.isFinishing());
        server.fail("/bookings/b-1001/accept", 0);
        click(a, R.id.button_ok);
        // A successful accept finishes the offer and starts the details screen for the same
        // booking id.
        assertEquals("b-1001", startNext(BookingDetailsActivity.class).getIntent().getStringExtra("booking_id"));
        assertTrue(a.isFinishing());
        assertEquals("confirmed", booking("b-1001").getString("current_status"));
        assertEquals("user-accept", answer());
    }

    @Test
    public void declineAndTimeoutByMode() throws Exception {
        JSONObject settings = server.getState().getJSONArray("offices").getJSONObject(0).getJSONObject("settings");
        settings.put("address_hidden_from_driver", true);
        signIn();
        final Activity a = offer("b-1001", 10, 30);
        // Put back right after the offer is shown, so only this offer sees the hidden address.
        settings.put("address_hidden_from_driver", false);
        // the office hides the address: the postcode shows
        assertEquals("", text(a, R.id.pickup_address));
        assertEquals("AB1 2CD", text(a, R.id.pickup_zip));
        click(a, R.id.button_cancel);
        waitFor(() -> a.isFinishing());
        assertEquals("incoming", booking("b-1001").getString("current_status"));
        assertEquals("user-decline", answer());
        // offered again: mode 10 declines at the timeout
        final Activity b = offer("b-1001", 10, 30);
        // Idles one second past the 30 s limit, so the timeout answer has fired.
        idle(31);
        waitFor(() -> b.isFinishing());
        assertEquals("timeout-decline", answer());
        // mode 0 accepts
        final Activity c = offer("b-1001", 0, 5);
        // Mode 0 with a 5 s limit; six seconds passes the timeout.
        idle(6);
        waitFor(() -> c.isFinishing());
        assertEquals("confirmed", booking("b-1001").getString("current_status"));
        assertEquals("timeout-accept", answer());
    }

    @Test
    public void detailsAndUpdatedNotice() throws Exception {
        signIn();
        final Activity d = accepted("b-1002");
        View screen = view(d, android.R.id.content);
        assertEquals("|Booking: CC-1002|Bob Brown|Tuesday, January 15|11:00|12 High Street|1 via points (tap to show)|City Hospital"
                + "|1.99 mi|£12.00|Account|Passengers|1|0|Needs|Extras|Child seat:|£5.00|Extra info||On the way|Give back", texts(screen));
        click(d, R.id.via_points_main_container);
        assertEquals("|1. Pharmacy, 3 Mill Lane", texts(view(d, R.id.via_points_container)));
        // The server data changes first, and the push then makes the app fetch it again.
        booking("b-1002").put("passengers", 3).put("flight_number", "BA 117");
        push("updated-booking", "b-1002", null);
        waitFor(() -> texts(screen).startsWith("|The booking was updated.|"));
        assertTrue(texts(screen).contains("|Passengers|3|0|Needs|Flight|BA 117|"));
        // Still one via point after the refresh, so the update replaces the rows and does not add
        // to them.
        assertEquals(1, ((ViewGroup) view(d, R.id.via_points_container)).getChildCount());
        // The updated notice is temporary; after five seconds it is no longer shown.
        idle(5);
        assertFalse(view(d, R.id.booking_updated_container).isShown());
    }

    /** Picks the reason in the given row of the reason screen asked for and hands the result back. */
    void pick(Activity from, Class<?> screen, int row) throws Exception {
        // The reason screen was started from the given activity, so its intent is taken from the
        // started-activity queue.
        Intent i = next();
        Activity r = start(screen, i);
        ((ListView) view(r, R.id.list)).getChildAt(row).performClick();
        // Hands the reason screen's result back to the caller, as Android would when it finishes.
        shadowOf(from).receiveResult(i, shadowOf(r).getResultCode(), shadowOf(r).getResultIntent());
    }

    @Test
    public void deallocateAndCancelWithReason() throws Exception {
        signIn();
        Activity d = accepted("b-1001");
        click(d, R.id.button_deallocate);
        pick(d, BookingDeallocateReasonActivity.class, 1);
        status("b-1001", "incoming");
        // Row 1 of the deallocate reasons is sent as phase_param 2.
        assertEquals(2, booking("b-1001").getInt("phase_param"));
        assertEquals(View.GONE, view(d, R.id.booking_action_container).getVisibility());
        FragmentActivity main = onTheWay("b-1002");
        // The timer button is pressed first, so the cancel button on the same panel can be used.
        click(panel(main, BookingActiveOnTheWayFragment.class), R.id.button_pause_timer);
        click(panel(main, BookingActiveOnTheWayFragment.class), R.id.button_cancel);
        pick(main, BookingActiveCancelReasonActivity.class, 0);
        status("b-1002", "rejected");
        // Row 0 of the cancel reasons is sent as phase_param 0.
        assertEquals(0, booking("b-1002").getInt("phase_param"));
        click(panel(main, BookingCancelOnArrivalFragment.class), R.id.button_ok);
        assertFalse(panelShown(main));
    }

    @Test
    public void officeUpdatesCompletesAndCancels() throws Exception {
        // Set before sign-in, so the app loads the booking with the PayPal payment method.
        booking("b-1001").put("payment_method", "paypal");
        signIn();
        FragmentActivity main = onTheWay("b-1001");
        panel(main, BookingActiveOnTheWayFragment.class);
        booking("b-1001").put("customer_name", "Alice Baker");
        push("updated-booking", "b-1001", null);
        // The push makes the open panel show the name changed on the server.
        assertEquals("Alice Baker", text(panel(main, BookingActiveOnTheWayFragment.class), R.id.fullname));
        push("completed-booking", "b-1001", null);
        View p = panel(main, BookingCompletedByCabOfficeFragment.class);
        assertEquals("City Cabs", text(p, R.id.cab_office_name));
        click(p, R.id.button_ok);
        assertFalse(panelShown(main));
        // Empties the started-activity queue, so later checks of started activities see only ones
        // started after this point.
        while (nextStartedActivity() != null) {
            // the details screen, finished but not destroyed under Robolectric, still follows b-1001
        }
        main = onTheWay("b-1002");
        push("cancelled-booking", "b-1002", null);
        p = panel(main, BookingCancelledByCabOfficeFragment.class);
        assertEquals("City Cabs", text(p, R.id.cab_office_name));
        click(p, R.id.button_ok);
        assertFalse(panelShown(main));
    }

    /** Accepted bookings are listed under Incoming, those the office completed and cancelled under theirs; a row opens its details. */
    @Test
    public void lists() throws Exception {
        signIn();
        click(offer("b-1001", 10, 30), R.id.button_ok);
        // Drops the details intent started by the accept, so the row click below is the next one
        // in the queue.
        next();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.right_menu_drag_handle);
        final ListView incoming = (ListView) view(main, R.id.booking_list_incoming).findViewById(R.id.list);
        // The incoming list holds two rows: the booking just accepted and the one already accepted
        // in the server's data.
        waitFor(() -> incoming.getChildCount() == 2);
        String key = text(incoming.getChildAt(1), R.id.booking_key);
        incoming.performItemClick(incoming.getChildAt(1), 1, incoming.getItemIdAtPosition(1));
        String pk = startNext(BookingDetailsActivity.class).getIntent().getStringExtra("booking_id");
        // The row's key and the opened booking's pk share a number, e.g. CC-1002 gives 1002 and
        // b-1002 gives 1002.
        assertEquals(key.substring(3), pk.substring(2));
        push("completed-booking", "b-1001", null);
        push("cancelled-booking", "b-1002", null);
        final ListView completed = (ListView) view(main, R.id.booking_list_completed).findViewById(R.id.list);
        final ListView cancelled = (ListView) view(main, R.id.booking_list_cancelled).findViewById(R.id.list);
        // Waits on getCount, the adapter size, because neither list is shown yet, so neither has
        // child views.
        waitFor(() -> completed.getCount() == 1 && cancelled.getCount() == 1);
        // Showing the completed list hides the cancelled one, and the other button does the
        // reverse.
        click(main, R.id.button_completed);
        waitFor(() -> completed.getChildCount() == 1);
        assertFalse(cancelled.isShown());
        assertEquals("1 Station Road", text(completed.getChildAt(0), R.id.location));
        click(main, R.id.button_cancelled);
        waitFor(() -> cancelled.getChildCount() == 1);
        assertFalse(completed.isShown());
        assertEquals("CC-1002", text(cancelled.getChildAt(0), R.id.booking_key));
        cancelled.performItemClick(cancelled.getChildAt(0), 0, cancelled.getItemIdAtPosition(0));
        Activity d = startNext(BookingDetailsActivity.class);
        assertEquals("12 High Street", text(d, R.id.pickup_address));
    }
}
