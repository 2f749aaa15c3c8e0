package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;


import org.robolectric.shadows.ShadowDialog;

/** Helpers of the start, accounts, PIN, lock and main screen tests. */
public abstract class MainTestBase extends AppTestBase {

    static void click(Activity a, int... ids) {
        for (int id : ids) {
            a.findViewById(id).performClick();
        }
    }

    static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    /** The texts of the dialogs shown. */
    static String dialogs() {
        StringBuilder b = new StringBuilder();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing()) {
                b.append(texts(d.getWindow().getDecorView()));
            }
        }
        return b.toString();
    }

    /** Starts the screen the app started last, which must be of the given class. */
    Activity follow(Class<?> c) throws Exception {
        Intent i = nextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return start(i);
    }
}
