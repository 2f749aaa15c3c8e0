/*
 * Drives the text editor screen under Robolectric: it starts the editor with a "body" extra, feeds
 * it speech recognition results and dialog answers, and checks the text field and the result code
 * it finishes with. The voice button appears only once the package manager can resolve the speech
 * recognizer intent, so the first test runs the editor both before and after registering a
 * resolver. Leaving with changed text asks for confirmation first, while unchanged or blank text
 * finishes as cancelled.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.view.View;
import android.widget.TextView;

import com.fabe.android.driver.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class EditorTest extends AppTestBase {

    private Activity editor(String body) throws Exception {
        return start(new Intent(app, EditorActivity.class).putExtra("body", body));
    }

    /**
     * Presses the given button on the latest alert dialog, then runs the clock for 20 so the
     * click's effects are processed before the caller asserts.
     */
    private void answerConfirm(int button) throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        runFor(20);
    }

    @Test
    public void editorAppendsVoiceInputAndAsksBeforeDroppingChanges() throws Exception {
        // No recognizer resolves yet, so the voice button is gone, and back with untouched text
        // finishes without a dialog.
        Activity e = editor("@Anna: ");
        assertEquals(View.GONE, e.findViewById(R.id.button_voice_search).getVisibility());
        e.onBackPressed();
        assertTrue(e.isFinishing());

        // Registering a ResolveInfo makes the recognizer intent resolvable, so the next editor
        // shows its voice button.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), new ResolveInfo());
        e = editor("@Anna: ");
        e.findViewById(R.id.button_voice_search).performClick();
        ShadowActivity.IntentForResult voice = shadowOf(e).getNextStartedActivityForResult();
        shadowOf(e).receiveResult(voice.intent, Activity.RESULT_OK, new Intent().putStringArrayListExtra(
                RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("on my way", "on my day"))));
        // Only the first of the two results is appended, padded with spaces: "@Anna: " becomes
        // "@Anna:  on my way ".
        assertEquals("@Anna:  on my way ", ((TextView) e.findViewById(R.id.editor)).getText().toString());

        // The text has changed, so cancel asks first; the negative answer closes the dialog and
        // keeps the editor open.
        e.findViewById(R.id.button_cancel).performClick();
        answerConfirm(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing() || e.isFinishing());
        e.onBackPressed();
        answerConfirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
    }

    @Test
    public void blankTextIsReturnedAsCancelled() throws Exception {
        // A null body with whitespace-only text confirmed by OK still finishes as cancelled.
        Activity e = editor(null);
        ((TextView) e.findViewById(R.id.editor)).setText("  ");
        e.findViewById(R.id.button_ok).performClick();
        assertTrue(e.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(e).getResultCode());
    }
}
