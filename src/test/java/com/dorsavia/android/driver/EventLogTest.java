/*
 * Checks the event log reached through the side menu, using MessageTest's openMenu and screen
 * helpers. A sign-out by long press between two sign-ins must appear in the log, a pushed
 * cancellation must show up after a manual refresh, and the entry's details screen must copy and
 * mail the same text.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.ListView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.state.DriverStateManager;

import org.junit.Test;

import static com.dorsavia.android.driver.MessageTest.*;
import static org.junit.Assert.*;

public class EventLogTest extends AppTestBase {

    @Test
    public void eventLogShowsSignInSignOutAndBookingEvents() throws Exception {
        signIn();
        // A long press on logout signs out; the wait on a null profile makes the second sign-in
        // start from a signed-out state.
        openMenu(this, 0).findViewById(R.id.button_logout).performLongClick();
        waitFor(() -> DriverStateManager.getInstance(app).getProfile() == null);
        signIn();
        MainActivity main = openMenu(this, R.id.button_event_log);
        View v = screen(main);
        assertTrue(texts(v).matches(".*\\|Signed in\\|.*\\|Signed out\\|.*\\|Signed in"));

        // The cancellation push closes the menu screen, so the menu is reopened and refreshed
        // before the list is read.
        push("cancelled-booking", "b-1002", null);
        waitFor(() -> !v.isShown());
        main.findViewById(R.id.left_menu_drag_handle).performClick();
        v.findViewById(R.id.button_refresh).performClick();
        runFor(200);
        ListView list = (ListView) v.findViewById(R.id.list);
        String event = "Booking CC-1002 cancelled by the office";
        // The new cancellation is the first row of the list.
        assertTrue(texts(list.getChildAt(0)).endsWith("|" + event));

        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Activity details = start(nextStartedActivity());
        details.findViewById(R.id.button_copy).performClick();
        // The copied text ends with a relative-time line closing in " ago)", followed by the
        // event's text.
        assertTrue(((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString().endsWith(" ago)\n" + event));
        details.findViewById(R.id.button_mail).performClick();
        // The started intent carries the mail intent in EXTRA_INTENT, and the mail text ends like
        // the copied text.
        Intent mail = nextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(" ago)\n" + event));
    }
}
