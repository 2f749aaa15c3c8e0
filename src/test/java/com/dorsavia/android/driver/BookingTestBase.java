package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.dorsavia.android.driver.model.DriverProfileData;
import com.dorsavia.android.driver.state.BookingManager;
import com.fabe.android.driver.R;

import org.json.JSONObject;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;

/** Steps of the booking tests: offers by push, the details screen, the main screen's panel. */
public abstract class BookingTestBase extends AppTestBase {

    View panel;

    static {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
    }

    /** Each test starts from the seed's offered and confirmed bookings. */
    @Override
    protected DriverProfileData signIn() throws Exception {
        booking("b-1001").put("current_status", "dispatched").remove("total_price");
        booking("b-1002").put("current_status", "confirmed");
        return super.signIn();
    }

    static void idle(int seconds) {
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Waits for the next activity the app starts. */
    Intent next() throws Exception {
        final Intent[] i = new Intent[1];
        waitFor(() -> (i[0] = nextStartedActivity()) != null);
        return i[0];
    }

    Activity start(Class<?> expected, Intent i) throws Exception {
        assertEquals(expected.getName(), i.getComponent().getClassName());
        return start(i);
    }

    Activity startNext(Class<?> expected) throws Exception {
        return start(expected, next());
    }

    JSONObject booking(String pk) throws Exception {
        return server.getState().getJSONArray("bookings").getJSONObject(pk.charAt(5) - '1');
    }

    Activity offer(String pk, int mode, int timeout) throws Exception {
        booking(pk).put("param", new JSONObject().put("mode", mode).put("timeout", timeout));
        push("booking", pk, null);
        return startNext(BookingOfferActivity.class);
    }

    /** Accepts the offer and opens the booking's details, as the driver does. */
    Activity accepted(String pk) throws Exception {
        click(offer(pk, 10, 30), R.id.button_ok);
        return startNext(BookingDetailsActivity.class);
    }

    /** ...and sets off: the main screen shows the booking panel. */
    FragmentActivity onTheWay(String pk) throws Exception {
        click(accepted(pk), R.id.button_on_the_way);
        return (FragmentActivity) startNext(MainActivity.class);
    }

    static View view(Object root, int id) {
        return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
    }

    static String text(Object root, int id) {
        return ((TextView) view(root, id)).getText().toString();
    }

    static void click(Object root, int id) {
        view(root, id).performClick();
    }

    /** The view of the panel's next screen, once it is the given fragment. */
    View panel(final FragmentActivity main, final Class<?> fragment) throws Exception {
        final Fragment[] f = new Fragment[1];
        waitFor(() -> (f[0] = main.getSupportFragmentManager().findFragmentByTag("just_unique_tag_string_to_avoid_conflicts")) != null
                && f[0].getClass() == fragment && f[0].getView() != null && f[0].getView() != panel);
        return panel = f[0].getView();
    }

    static boolean panelShown(Activity main) {
        return main.findViewById(R.id.booking_managing_fragment).getVisibility() == View.VISIBLE;
    }

    void status(final String pk, final String status) throws Exception {
        waitFor(() -> status.equals(booking(pk).getString("current_status")));
        // and the app has taken the server's answer
        final java.lang.reflect.Field updating = BookingManager.class.getDeclaredField("phaseUpdating");
        updating.setAccessible(true);
        waitFor(() -> !updating.getBoolean(BookingManager.getInstance(app)));
    }
}
