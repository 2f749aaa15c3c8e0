package com.dorsavia.android.driver;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.gcm.GcmRegistration;

import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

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
                texts(d.getWindow().getDecorView(), b);
            }
        }
        return b.toString();
    }

    static void texts(View v, StringBuilder b) {
        if (v instanceof TextView) {
            b.append(((TextView) v).getText()).append('|');
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            texts(((ViewGroup) v).getChildAt(i), b);
        }
    }

    static String toast() {
        Toast t = ShadowToast.getLatestToast();
        return t == null ? "" : ((TextView) t.getView().findViewById(R.id.toast_body)).getText().toString();
    }

    /** Starts the screen the app started last, which must be of the given class. */
    Activity follow(Class<?> c) throws Exception {
        Intent i = nextStartedActivity();
        assertEquals(c.getName(), i.getComponent().getClassName());
        return start(i);
    }

    /** The splash screen's GCM registration, done before the accounts screen. */
    void registerGcm() throws Exception {
        GcmRegistration.startRegistration(app);
        waitFor(() -> GcmRegistration.getRegistrationId(app) != null);
    }
}
