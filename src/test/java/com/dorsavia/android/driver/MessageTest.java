/*
 * Tests message threads: three pushes make two threads, the messages screen lists them, and a
 * thread is answered through the editor, first with the server failing and then succeeding.
 * Reopening the thread shows the reply was kept, and a thread saved locally that holds only the
 * driver's own message can be answered too. The static helpers that open the side menu, read its
 * screen and wait on a condition are shared with other tests.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.android.driver.model.MessageData;
import com.fabe.android.driver.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class MessageTest extends AppTestBase {

    /** Starts the main screen, opens its side menu and taps the button (0: none). */
    static MainActivity openMenu(AppTestBase t, int button) throws Exception {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.left_menu_drag_handle).performClick();
        if (button != 0) a.findViewById(button).performClick();
        t.runFor(300);
        return a;
    }

    /** The screen the side menu shows. */
    static View screen(FragmentActivity a) {
        return a.getSupportFragmentManager().findFragmentByTag("menu_content_fragment").getView();
    }

    /** Lets the clock run until the condition holds (10 s at most). */
    static void runUntil(AppTestBase t, Callable<Boolean> condition) throws Exception {
        // The condition is checked before each 100-step run, so it fails after 100 runs.
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 100);
            t.runFor(100);
        }
    }

    /** Writes the text in the editor the app started and hands its result back. */
    private void reply(Activity main, String expectedBody, String text) throws Exception {
        // The editor request must carry the expected "@name: " prefix as its body.
        Intent request = nextStartedActivity();
        assertEquals(expectedBody, request.getStringExtra("body"));
        Activity editor = start(request);
        ((TextView) editor.findViewById(R.id.editor)).append(text);
        editor.findViewById(R.id.button_ok).performClick();
        // Robolectric does not pass the editor's result back, so it is delivered to the main
        // screen by hand.
        shadowOf(main).receiveResult(request, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        runFor(500);
    }

    @Test
    public void pushedMessagesAreListedByThreadAndAnswered() throws Exception {
        signIn();
        push("message", "t-1", "Come to the office");
        push("message", "t-1", "Now please");
        push("message", "t-2", "Hi");
        MainActivity main = openMenu(this, R.id.button_messages);
        ListView list = (ListView) screen(main).findViewById(R.id.list);
        // Messages t-1 and t-2 form two threads.
        assertEquals(2, list.getCount());
        // Row order is not assumed: the row whose texts contain "City" is taken.
        View row = list.getChildAt(texts(list.getChildAt(0)).contains("City") ? 0 : 1);
        assertTrue(texts(row).startsWith("|City Cabs|Now please|"));

        row.performClick();
        runFor(300);
        View thread = screen(main);
        assertTrue(texts(thread).matches("\\|City Cabs\\|Come to the office\\|.*\\|City Cabs\\|Now please\\|.*\\|New message"));
        // While /messages fails, the reply shows a server error toast and is not added to the
        // thread.
        server.fail("/messages", 500);
        thread.findViewById(R.id.button_newmessage).performClick();
        reply(main, "@City Cabs: ", "on my way");
        assertEquals("|Server error. Try again.", texts(ShadowToast.getLatestToast().getView()));
        assertFalse(texts(thread).contains("on my way"));

        server.fail("/messages", 0);
        ((ListView) thread.findViewById(R.id.list)).getChildAt(0).performClick();
        reply(main, "@City Cabs: ", "on my way ");
        // The trailing space typed after "on my way" does not appear in the stored reply.
        assertTrue(texts(thread).contains("|Dana Driver|@City Cabs: on my way|"));
        JSONArray sent = server.getState().getJSONArray("messages");
        // The sent reply carries the thread id t-1 as its context_id.
        assertEquals("t-1 @City Cabs: on my way", sent.getJSONObject(6).getString("context_id") + " " + sent.getJSONObject(6).getString("body"));

        // Back to the list and into the thread again: the reply was stored
        main.onBackPressed();
        runFor(300);
        list = (ListView) screen(main).findViewById(R.id.list);
        list.getChildAt(texts(list.getChildAt(0)).contains("City") ? 0 : 1).performClick();
        runFor(300);
        assertTrue(texts(screen(main)).contains("|Dana Driver|@City Cabs: on my way|"));

        // A thread of the driver's own messages only: a tapped message is answered as well
        MessageData own = new MessageData("{\"context_id\":\"t-9\",\"type\":1,\"from_login\":\"driver1\","
                + "\"from_name\":\"Dana Driver\",\"body\":\"Running late\",\"created_at\":\"1893456000000\"}");
        // This message is saved directly rather than pushed, giving a thread of the driver's own
        // messages only.
        own.initialize();
        own.save();
        main.onBackPressed();
        runFor(300);
        list = (ListView) screen(main).findViewById(R.id.list);
        // The thread is found by its text, since row order is not assumed.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (texts(list.getChildAt(i)).contains("Running late")) list.getChildAt(i).performClick();
        }
        runFor(300);
        ((ListView) screen(main).findViewById(R.id.list)).getChildAt(0).performClick();
        // Answering the driver's own message addresses it to the driver's own name.
        reply(main, "@Dana Driver: ", "on time after all");
        assertTrue(texts(screen(main)).contains("|Dana Driver|@Dana Driver: on time after all|"));
    }
}
