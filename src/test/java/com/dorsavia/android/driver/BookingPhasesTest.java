/*
 * Tests an active booking through its phases, from on the way to completed, along with payment,
 * SMS, map and extras screens. Each test signs in, puts a booking on the way and then acts on the
 * panel shown over the main screen. The tests check the phase data the server stored and the GPS
 * tracker's interval kept in shared preferences. Helpers read the map's private fields through
 * reflection and answer dialogs and result screens by hand. Server state is shared by all tests in
 * the class, so changes to it are reverted once they have been used.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.*;

import com.dorsavia.android.driver.fragment.*;
import com.dorsavia.android.driver.service.LocationService;
import com.dorsavia.android.driver.state.OfficeManager;
import com.fabe.android.driver.R;
import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.*;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.*;

import java.lang.reflect.Field;
import java.util.List;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class BookingPhasesTest extends BookingTestBase {

    @Test
    public void onTheWayToCompleted() throws Exception {
        signIn();
        FragmentActivity main = onTheWay("b-1001");
        status("b-1001", "on_way_to_job");
        View p = panel(main, BookingActiveOnTheWayFragment.class);
        assertEquals("|Alice Adams|Passenger on board|Give back", texts(p));
        // While a booking is active and the office's settings apply, the tracker interval is 10 s;
        // with no booking it returns to 20 s.
        waitFor(() -> interval() == 10);
        click(p, R.id.button_call);
        // The call button starts an intent whose data is the passenger's tel: URI.
        assertEquals("tel:+15550111", next().getDataString());
        // the timer button's first press: arrived, the waiting timer runs
        click(p, R.id.button_pause_timer);
        status("b-1001", "arrived_waiting");
        p = panel(main, BookingActiveOnTheWayFragment.class);
        idle(5);
        click(p, R.id.button_pause_timer);
        assertEquals("Resume timer", text(p, R.id.button_pause_timer));
        String waited = text(p, R.id.counter_seconds);
        idle(5);
        // While paused, the waiting counter does not change across five idle seconds.
        assertEquals(waited, text(p, R.id.counter_seconds));
        click(p, R.id.button_pause_timer);
        assertEquals("Pause timer", text(p, R.id.button_pause_timer));
        idle(2);
        // a phase change the server refuses: the driver is told, the screen stays
        server.fail("/bookings/b-1001/phase", 500);
        click(p, R.id.button_passenger_on_board);
        waitFor(() -> "Server error. Try again.".equals(toast()));
        server.fail("/bookings/b-1001/phase", 0);
        click(p, R.id.button_passenger_on_board);
        status("b-1001", "passenger_on_board");
        long waitedMs = booking("b-1001").getLong("phase_param");
        // The timer ran for about five seconds before the pause and two after it, so at least 7000
        // ms; the five paused seconds are not counted, and if they were the value would be at
        // least 12000.
        assertTrue("" + waitedMs, waitedMs >= 7000 && waitedMs < 12000);
        p = panel(main, BookingActivePassengerOnBoardFragment.class);
        assertEquals("|Terminal 2, Airport|Drop|Extras|Complete", texts(p));
        click(p, R.id.button_drop);
        status("b-1001", "drop");
        p = panel(main, BookingActivePassengerOnBoardFragment.class);
        assertEquals("|Terminal 2, Airport|Extras|Complete", texts(p));
        // complete: the trip details, every override allowed by City Cabs
        click(main, R.id.button_map_tracking_mode);
        click(p, R.id.button_complete);
        final TripDetailsDialogActivity trip = (TripDetailsDialogActivity) startNext(TripDetailsDialogActivity.class);
        // The dialog shows the trip's duration, distance in miles and price as the server reported
        // them.
        assertEquals("|Duration|0 h 35 min|Distance|14.975040|miles|Price|£42.50|Cancel|OK", texts(view(trip, android.R.id.content)));
        click(trip, R.id.duration_picker_button);
        idle(0);
        // The time picker is Robolectric's latest alert dialog; it is kept so the confirm dialog
        // can later be told apart from it.
        final TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        picker.updateTime(0, 40);
        picker.getButton(BUTTON_POSITIVE).performClick();
        // Waits until the activity's pending distance/duration request has finished, so the server
        // has the new duration.
        waitFor(() -> !trip.distDurRequestPending);
        // The picked 0 h 40 min is sent as 40 × 60 = 2400 seconds.
        assertEquals(2400, booking("b-1001").getJSONObject("duration").getInt("seconds"));
        assertEquals("0 h 40 min", text(trip, R.id.duration_view));
        ((EditText) view(trip, R.id.distance_input)).setText("20");
        ((EditText) view(trip, R.id.price_input)).setText("50");
        // the driver's price outlasts a pause
        new Instrumentation().callActivityOnPause(trip);
        new Instrumentation().callActivityOnResume(trip);
        click(trip, R.id.dialog_button_confirm);
        // the distance (in miles) is sent first, then the price asks for a confirmation
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != picker);
        // 20 miles × 1.609344 km/mile ≈ 32.19 km is what the server stores.
        assertEquals(32.19, booking("b-1001").getJSONObject("distance").getDouble("km"), 0.01);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("£50.00", shadowOf(confirm).getMessage().toString());
        confirm.getButton(BUTTON_POSITIVE).performClick();
        status("b-1001", "completed");
        assertEquals(50, booking("b-1001").getDouble("total_price"), 0.001);
        waitFor(() -> trip.isFinishing());
        click(panel(main, BookingCompletedFragment.class), R.id.button_ok);
        assertFalse(panelShown(main));
        // no booking: the tracker's interval follows the driver status again (available, not following)
        waitFor(() -> interval() == 20);
    }

    int interval() {
        // Reads the interval the app writes to the tracker's preferences; 0 when it has not been
        // written.
        return app.getSharedPreferences("com.dorsavia.gpstracker.prefs", 0).getInt("intervalInSeconds", 0);
    }

    @Test
    public void paymentSummaryAndPayPal() throws Exception {
        // an office without trip details; a PayPal booking
        JSONObject office = server.getState().getJSONArray("offices").getJSONObject(0);
        // Kept so the office's settings can be put back at the end; the server outlives this test.
        Object settings = office.get("settings");
        office.put("settings", new JSONObject());
        booking("b-1001").put("payment_method", "paypal");
        signIn();
        FragmentActivity main = onTheWay("b-1001");
        // without the office's auto update a booking doesn't speed up the tracker
        click(main, R.id.button_map_tracking_mode);
        click(panel(main, BookingActiveOnTheWayFragment.class), R.id.button_passenger_on_board);
        // With empty office settings the interval stays at 20 s even after the passenger is on
        // board.
        waitFor(() -> interval() == 20);
        click(panel(main, BookingActivePassengerOnBoardFragment.class), R.id.button_complete);
        View p = panel(main, BookingPaymentSummaryFragment.class);
        assertEquals("|Payment|Paypal|Amount|£42.50|Continue", texts(p));
        // the office reports the PayPal payment pending
        booking("b-1001").put("current_status", "pending");
        push("updated-booking", "b-1001", null);
        p = panel(main, PaypalPassengerInviteFragment.class);
        View invite = view(p, R.id.PayPalInviteContainer);
        click(p, R.id.PaypalOK);
        assertFalse(invite.isShown());
        // After ten seconds the PayPal invite shows again until the driver acts on it.
        idle(10);
        assertTrue(invite.isShown());
        click(p, R.id.PaypalMoreTime);
        assertFalse(panelShown(main));
        // The active booking indicator reopens the hidden panel, so the same fragment's buttons
        // can be clicked.
        click(main, R.id.active_booking_indicator);
        click(p, R.id.PaypalOK);
        click(p, R.id.PaypalChangeToCash);
        // Changing to cash is sent to the server, which then stores payment_method "cash".
        waitFor(() -> "cash".equals(booking("b-1001").getString("payment_method")));
        click(panel(main, ProcessingPostPaymentFragment.class), R.id.button_ok);
        assertFalse(panelShown(main));
        booking("b-1001").put("current_status", "failed_payment");
        push("updated-booking", "b-1001", null);
        click(panel(main, PostPaymentFailedFragment.class), R.id.button_ok);
        assertFalse(panelShown(main));
        office.put("settings", settings);
    }

    /** The SMS screen started as its (hidden) button would; a row is chosen and answers the panel. */
    Activity sms(FragmentActivity main, Fragment panel, int row) throws Exception {
        // Started directly, because the SMS button is not shown on this panel.
        Activity a = start(new Intent(main, BookingSendSMSActivity.class));
        idle(1);
        ((ListView) view(a, R.id.list)).getChildAt(row).performClick();
        if (row == 3) {
            // the last row: a text of one's own, typed in the editor
            Intent e = next();
            Activity editor = start(EditorActivity.class, e);
            ((EditText) view(editor, R.id.editor)).setText("Blue door, please ring");
            click(editor, R.id.button_ok);
            shadowOf(a).receiveResult(e, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        }
        ShadowActivity s = shadowOf(a);
        // Gives the picked row's result to the panel with request code 10, since the SMS screen
        // was not started from the panel itself.
        panel.onActivityResult(10, s.getResultCode(), s.getResultIntent());
        return a;
    }

    @Test
    public void smsToThePassenger() throws Exception {
        signIn();
        FragmentActivity main = onTheWay("b-1001");
        assertFalse(panel(main, BookingActiveOnTheWayFragment.class).findViewById(R.id.button_message).isShown());
        // The active panel is looked up by its fragment tag, so it can receive the SMS screen's
        // results.
        Fragment f = main.getSupportFragmentManager().findFragmentByTag("just_unique_tag_string_to_avoid_conflicts");
        sms(main, f, 2);
        waitFor(() -> booking("b-1001").has("sms"));
        final JSONArray sent = booking("b-1001").getJSONArray("sms");
        // A preset row is sent as its message_id; the typed text below is sent as message.
        assertEquals("{\"message_id\":2}", sent.get(0).toString());
        sms(main, f, 3);
        waitFor(() -> sent.length() == 2);
        assertEquals("{\"message\":\"Blue door, please ring\"}", sent.get(1).toString());
    }

    static Object get(Object o, String name) throws Exception {
        // Reads a declared field through reflection, including private ones; only fields of the
        // object's own class are found.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** What the map stand-in holds: markers (title, "!" for an open info window, position), lines (points). */
    static String overlays(GoogleMap map) throws Exception {
        String s = "";
        for (Object m : (List) get(map, "markers")) {
            // LatLng.toString gives "lat/lng: (lat,lng)", so substring(8) keeps " (lat,lng)" with
            // its leading space after the title.
            s += get(m, "title") + (Boolean.TRUE.equals(get(m, "infoWindowShown")) ? "!" : "") + get(m, "position").toString().substring(8) + "|";
        }
        for (Object l : (List) get(map, "polylines")) {
            // Each line is written as its point count followed by a space.
            s += ((List) get(l, "points")).size() + " ";
        }
        return s;
    }

    int icon(ImageButton b) {
        // The resource id the button's drawable was created from tells which tracking icon is
        // shown.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    static String camera(GoogleMap map) {
        // substring(9) drops "lat/lng: " and its space, leaving "(lat,lng)".
        return map.getCameraPosition().target.toString().substring(9);
    }

    @Test
    public void mapMarkersRoutesAndTracking() throws Exception {
        signIn();
        FragmentActivity main = onTheWay("b-1002");
        final GoogleMap map = ((MainMapFragment) main.getSupportFragmentManager().findFragmentById(R.id.main_map_fragment)).getMap();
        // Waits for the nine-point line, so all the booking's markers and lines are on the map.
        waitFor(() -> overlays(map).contains("|9 "));
        assertEquals("null (51.5033,-0.1195)|null (51.4988,-0.118)|Pharmacy, 3 Mill Lane (51.501,-0.119)|Bob Brown! (51.5033,-0.1195)|"
                + "null (51.4988,-0.118)|9 2 2 2 2 2 2 2 2 ", overlays(map));
        // a fix from the location service the app started: the camera follows, the route to pickup is drawn
        Robolectric.buildService(LocationService.class).create();
        Location here = new Location("gps");
        here.setLatitude(51.51);
        here.setLongitude(-0.12);
        // A GPS fix at (51.51, -0.12); the camera follows it and a five-point route to the pickup
        // is drawn.
        shadowOf((LocationManager) app.getSystemService("location")).simulateLocation(here);
        waitFor(() -> overlays(map).endsWith(" 5 "));
        assertEquals("(51.51,-0.12)", camera(map));
        ImageButton tracking = (ImageButton) view(main, R.id.button_map_tracking_mode);
        click(main, R.id.button_map_show_pickup);
        assertEquals("(51.5033,-0.1195)", camera(map));
        assertFalse(panelShown(main));
        // Showing the pickup moves the camera away from the driver, so the tracking icon is off.
        assertEquals(R.drawable.ic_location_track_off, icon(tracking));
        tracking.performClick();
        assertEquals("(51.51,-0.12)", camera(map));
        // moved by hand: tracking pauses for 30 s
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(new LatLng(51.6, -0.2), 12, 0, 0)));
        assertEquals(R.drawable.ic_location_track_off, icon(tracking));
        idle(31);
        // After the 30 s pause tracking resumes, turning the icon back on and moving the camera
        // back to the driver.
        assertEquals(R.drawable.ic_location_track_on, icon(tracking));
        assertEquals("(51.51,-0.12)", camera(map));
        click(main, R.id.button_map_show_route_to_pickup);
        // The midpoint of the driver (51.51, -0.12) and the pickup (51.5033, -0.1195) is
        // (51.50665, -0.11975).
        assertEquals("(51.50665,-0.11975)", camera(map));
        click(main, R.id.button_map_show_route);
        // The midpoint of the pickup (51.5033, -0.1195) and the drop-off (51.4988, -0.118) is
        // (51.50105, -0.11875).
        assertEquals("(51.501050000000006,-0.11875)", camera(map));
        click(main, R.id.button_map_show_dropoff);
        assertEquals("(51.4988,-0.118)", camera(map));
    }

    static String rows(Activity a) {
        // One idle second lets the list lay out its rows before their texts are read.
        idle(1);
        return texts(view(a, R.id.extrasListView));
    }

    /** Waits for the app's next dialog, gives its text and clicks its OK. */
    String dialog(final Dialog before) throws Exception {
        // Waits for a dialog other than the one passed in that has a dialog body, so an earlier
        // dialog is not read again.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_body) != null);
        View d = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(d, R.id.dialog_button_ok);
        // The body is read from the view that was kept, after OK has already been clicked.
        return text(d, R.id.dialog_body);
    }

    Activity open(FragmentActivity main) throws Exception {
        // The extras button is on the passenger-on-board panel, so that phase must be reached
        // first.
        click(panel(main, BookingActivePassengerOnBoardFragment.class), R.id.button_extras);
        return startNext(ExtrasActivity.class);
    }

    @Test
    public void extrasAddRemoveConfirmAndOfficeChanges() throws Exception {
        signIn();
        FragmentActivity main = onTheWay("b-1002");
        click(panel(main, BookingActiveOnTheWayFragment.class), R.id.button_passenger_on_board);
        final Activity x = open(main);
        assertEquals("|Child seat|£5.00", rows(x));
        ((Spinner) view(x, R.id.extrasSpinner)).setSelection(1);
        idle(1);
        // Selecting the second extra fills in its default price of £3.50.
        assertEquals("£3.50", text(x, R.id.extrasValueEdit));
        ((EditText) view(x, R.id.extrasValueEdit)).setText("4");
        click(x, R.id.extrasAddNewButton);
        ((EditText) view(x, R.id.extrasValueEdit)).setText("6");
        click(x, R.id.extrasAddNewButton);
        assertEquals("|Child seat|£5.00|Extra luggage|£4.00|Extra luggage|£6.00", rows(x));
        ((DynamicListView) view(x, R.id.extrasListView)).dismiss(2);
        idle(1);
        ((DynamicListView) view(x, R.id.extrasListView)).dismiss(0);
        assertEquals("|Extra luggage|£4.00", rows(x));
        // a pause doesn't stop the screen following the booking
        new Instrumentation().callActivityOnPause(x);
        new Instrumentation().callActivityOnResume(x);
        click(x, R.id.dialog_button_confirm);
        waitFor(() -> x.isFinishing());
        // Only the remaining extra is stored on the server, with its pk, name and edited price.
        assertEquals("[{\"pk\":\"x-2\",\"name\":\"Extra luggage\",\"price\":4,\"price_editable\":true}]",
                booking("b-1002").getJSONArray("extras").toString());
        // the office changes its extras: the lists reset
        Activity y = open(main);
        JSONObject office = server.getState().getJSONArray("offices").getJSONObject(0);
        // Removing one extra from the office leaves the spinner with one entry.
        office.getJSONArray("extras").remove(1);
        push("update-fleet", "o-1", null);
        assertEquals("The office City Cabs has updated its settings.", dialog(null));
        assertEquals(1, ((Spinner) view(y, R.id.extrasSpinner)).getCount());
        assertEquals("|Extra luggage|£4.00", rows(y));
        // Removing the last row shows the empty-list view.
        click(((ListView) view(y, R.id.extrasListView)).getChildAt(0), R.id.extrasEntryRemoveImageButton);
        assertTrue(view(y, R.id.extrasListEmpty).isShown());
        // ...then removes them all: the screen closes
        office.put("extras", new JSONArray());
        // Kept so the helper waits for the dialog this push brings and not the one from the last
        // push.
        Dialog shown = ShadowDialog.getLatestDialog();
        push("update-fleet", "o-1", null);
        assertEquals("The office City Cabs has removed all extras.", dialog(shown));
        assertTrue(y.isFinishing());
        // the office stops adding while the main screen is away, the driver opens the extras, then adding is allowed again
        office.put("extras", new JSONArray("[{\"pk\": \"x-3\", \"name\": \"Pet\", \"price\": 4.0}]"));
        JSONObject settings = office.getJSONObject("settings").put("extras_edit_allowed", false);
        // The update arrives while the main screen is paused; the wait below ensures the office
        // manager has the new settings before the screen resumes.
        new Instrumentation().callActivityOnPause(main);
        push("update-fleet", "o-1", null);
        waitFor(() -> !OfficeManager.getInstance(app).getOffice("o-1").getSettings().isExtrasEditAllowed());
        new Instrumentation().callActivityOnResume(main);
        click(panel, R.id.button_extras);
        Activity z = startNext(ExtrasActivity.class);
        // With adding not allowed, the add controls are hidden when the extras screen opens.
        assertFalse(view(z, R.id.extrasAddNewContainer).isShown());
        settings.put("extras_edit_allowed", true);
        shown = ShadowDialog.getLatestDialog();
        push("update-fleet", "o-1", null);
        assertEquals("The office City Cabs has updated its settings.", dialog(shown));
        // Allowing it again shows the add controls on the open screen after the settings dialog.
        assertTrue(view(z, R.id.extrasAddNewContainer).isShown());
        assertEquals(1, ((Spinner) view(z, R.id.extrasSpinner)).getCount());
    }
}
