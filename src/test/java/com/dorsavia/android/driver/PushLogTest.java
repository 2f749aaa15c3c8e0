/*
 * Checks the push log reached from the main menu. The two pushes are listed newest first with
 * type, channel and status. Tapping the first opens a details screen with the same fields and the
 * JSON payload.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;

import com.fabe.android.driver.R;

import org.junit.Test;

import static org.junit.Assert.*;

public class PushLogTest extends AppTestBase {

    /** The menu keeps the entry hidden (AppSettings.isDebugEnabled() is false); its click handler opens the log. */
    @Test
    public void pushLogListsPushesAndShowsOnesDetails() throws Exception {
        signIn();
        push("message", "t-1", "Come to the office");
        push("ping", null, null);
        MainActivity main = MessageTest.openMenu(this, 0);
        View entry = main.findViewById(R.id.button_push_log);
        // The entry is hidden but still handles clicks, which is how the log is reached here.
        assertEquals(View.GONE, entry.getVisibility());
        entry.performClick();
        runFor(300);
        ListView list = (ListView) MessageTest.screen(main).findViewById(R.id.list);
        assertEquals(2, list.getCount());
        // The ping, pushed second, is listed first.
        assertTrue(texts(list).matches("\\|.*\\|ping\\|gcm\\|ok\\|.*\\|message\\|gcm\\|ok"));
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        Activity details = start(nextStartedActivity());
        String shown = texts(details.findViewById(android.R.id.content));
        assertTrue(shown, shown.matches(".*\\|ping\\|Channel\\|gcm\\|Status\\|ok\\|Payload\\|\\{.*\"type\":\"ping\".*"));
    }
}
