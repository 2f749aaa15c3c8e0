/*
 * Drives the office screens against the test server: the menu opened from the main screen, the
 * request lists per stage, search by voice or typed name, the details screen's join, cancel,
 * accept, leave and deny actions, and the office pushes. seedStages gives the signed-in driver's
 * server record four offices with stages. The private helpers read views, server stages and
 * launched intents. confirm chains the click, the yes/no dialog and the wait for the shown stage,
 * so each action check is a confirm call followed by a server-side check.
 */
package com.dorsavia.android.driver;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.speech.RecognizerIntent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorsavia.android.driver.model.OfficeData;
import com.fabe.android.driver.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Offices from the main menu: menu counts, request lists, search, details and the office pushes. */
public class OfficeTest extends AppTestBase {

    @Before
    public void seedStages() throws Exception {
        // Stages are keyed by office id on the first driver. Stage 1 is what the details screen
        // shows as "Not a member", and a join moves it to 3, as
        // detailsJoinAfterYesAndShowServerFailure traces.
        server.getState().getJSONArray("drivers").getJSONObject(0)
                .put("offices", new JSONObject("{o-1:2,o-2:3,o-3:4,o-4:1}"));
        // A code of 0 lifts any failure on the path, the same call VehicleTest makes before its
        // successful retry. So o-4 loads unless a test sets its own failure, as
        // detailsThatFailToLoadSayItAndShowNoStage does.
        server.fail("/offices/o-4", 0);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String counts(Activity m) {
        // Joins the hunting, joining and joined counts in that order, so "101" reads one hunting,
        // none joining and one joined.
        return text(m, R.id.office_hunting_count) + text(m, R.id.office_joining_count) + text(m, R.id.office_joined_count);
    }

    private int stage(String office) throws Exception {
        // Reads the stage from the server's state rather than the app, so a check sees what a
        // confirmed action really sent.
        return server.getState().getJSONArray("drivers").getJSONObject(0).getJSONObject("offices").getInt(office);
    }

    private Activity open(Activity a, int button) throws Exception {
        a.findViewById(button).performClick();
        // The click only records the intent; start builds the activity it names.
        return start(nextStartedActivity());
    }

    private Activity menu() throws Exception {
        signIn();
        return start(new Intent(app, OfficeMenuActivity.class));
    }

    private Activity details(String id) throws Exception {
        // The parcel carries only the id, and the screen fetches the rest from /offices/<id>, so a
        // failure set on that path shows on this screen.
        return start(new Intent(app, OfficeDetailsActivity.class).putExtra("office", new OfficeData(new JSONObject().put("id", id))));
    }

    private String officeOf(Intent i) {
        return ((OfficeData) i.getParcelableExtra("office")).getId();
    }

    /** Clicks the button, answers the yes/no dialog and waits until the task is done. */
    private void confirm(final Activity det, int button, boolean yes, final String stage) throws Exception {
        det.findViewById(button).performClick();
        // Gives the click time to add the dialog fragment that the tag lookup below needs.
        runFor(100);
        DialogFragment d = (DialogFragment) ((FragmentActivity) det).getSupportFragmentManager().findFragmentByTag("genericyesnodialog");
        d.getDialog().findViewById(yes ? R.id.dialog_button_yes : R.id.dialog_button_no).performClick();
        // For a "no" answer the expected stage is the one already shown, so this returns at once
        // and the caller checks the server stage instead.
        waitFor(() -> text(det, R.id.stage).equals(stage));
        runFor(300);
    }

    @Test
    public void menuFromMainScreenCountsStagesAndOpensListsAndSearch() throws Exception {
        signIn();
        final Activity menu = open(start(new Intent(app, MainActivity.class)), R.id.button_offices);
        // Only o-1 counts at first: "001" means no hunting, no joining and one joined office.
        assertEquals("001", counts(menu));
        push("office-stage", "o-3", "hunting");
        // The push moves o-3 into hunting, so the first count goes from 0 to 1 while joined stays
        // at 1.
        waitFor(() -> counts(menu).equals("101"));
        int[] modes = {R.id.button_office_hunting, R.id.button_office_joining, R.id.button_office_joined};
        for (int m = 0; m < 3; m++) {
            menu.findViewById(modes[m]).performClick();
            // Each button passes its index as the mode: hunting 0, joining 1, joined 2.
            assertEquals(m, nextStartedActivity().getIntExtra("mode", -1));
        }
        Activity search = open(menu, R.id.button_join);
        // No activity answers ACTION_RECOGNIZE_SPEECH here, unlike the search check that registers
        // one, and the voice button stays hidden.
        assertEquals(View.GONE, search.findViewById(R.id.button_voice_search).getVisibility());
    }

    @Test
    public void requestListsShowTheStageAndOpenDetails() throws Exception {
        Activity menu = menu();
        Activity list = open(menu, R.id.button_office_joined);
        assertEquals("Memberships", text(list, R.id.title));
        ListView lv = (ListView) list.findViewById(R.id.list);
        // Builds row 0 through the adapter rather than reading a laid-out child.
        assertEquals("City Cabs", ((TextView) lv.getAdapter().getView(0, null, lv).findViewById(R.id.name)).getText().toString());
        lv.performItemClick(null, 0, lv.getItemIdAtPosition(0));
        assertEquals("o-1", officeOf(nextStartedActivity()));
        list = open(menu, R.id.button_office_joining);
        assertEquals(View.VISIBLE, list.findViewById(R.id.list_empty_container).getVisibility());
        // Mode 3 is past the three modes the menu buttons send, and the list screen finishes at
        // once.
        assertTrue(start(new Intent(app, OfficeRequestListActivity.class).putExtra("mode", 3)).isFinishing());
    }

    @Test
    public void searchBySpokenAndTypedNameListsResultsOrPlaceholder() throws Exception {
        ResolveInfo voice = new ResolveInfo();
        voice.activityInfo = new android.content.pm.ActivityInfo();
        voice.activityInfo.packageName = voice.activityInfo.name = "voice";
        // Registering a resolver for the speech intent is what makes the voice button usable on
        // the search screen.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), voice);
        final Activity search = open(menu(), R.id.button_join);
        search.findViewById(R.id.button_voice_search).performClick();
        ShadowActivity s = shadowOf(search);
        // Hands the search screen a recognition result, as if the recognizer had returned "cabs".
        s.receiveResult(s.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList("cabs"))));
        EditText name = (EditText) search.findViewById(R.id.fleet_name);
        // The spoken word is entered with a space on each side.
        assertEquals(" cabs ", name.getText().toString());
        // The editor action stands in for the keyboard's action key and starts the query.
        name.onEditorAction(0);
        final ListView lv = (ListView) search.findViewById(R.id.list);
        waitFor(() -> lv.getCount() == 1);
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("City Cabs", ((TextView) row.findViewById(R.id.name)).getText().toString());
        row.performClick();
        assertEquals("o-1", officeOf(nextStartedActivity()));
        // A name that matches no office leaves the list empty and shows the placeholder.
        name.setText("zzz");
        name.onEditorAction(0);
        waitFor(() -> search.findViewById(R.id.list_empty_container).getVisibility() == View.VISIBLE);
    }

    @Test
    public void detailsJoinAfterYesAndShowServerFailure() throws Exception {
        Activity search = open(menu(), R.id.button_join);
        EditText name = (EditText) search.findViewById(R.id.fleet_name);
        // The text matches only Harbour Taxis, which the stage checks below show to be o-4.
        name.setText("harb");
        name.onEditorAction(0);
        final ListView lv = (ListView) search.findViewById(R.id.list);
        waitFor(() -> lv.getCount() == 1);
        lv.getAdapter().getView(0, null, lv).performClick();
        final Activity det = start(nextStartedActivity());
        waitFor(() -> text(det, R.id.name).equals("Harbour Taxis"));
        assertEquals("Not a member", text(det, R.id.stage));
        // Answering no leaves both the screen and the server at stage 1.
        confirm(det, R.id.button_join, false, "Not a member");
        assertEquals(1, stage("o-4"));
        // Yes sends the join, and the server moves o-4 from 1 to 3.
        confirm(det, R.id.button_join, true, "Join request sent");
        assertEquals(3, stage("o-4"));
        assertEquals(View.VISIBLE, det.findViewById(R.id.button_cancel).getVisibility());
        // Resetting the server stage to 1 behind the app's back makes the next cancel invalid
        // there. The screen keeps its stage, and a toast carries the server's reason.
        server.getState().getJSONArray("drivers").getJSONObject(0).getJSONObject("offices").put("o-4", 1);
        confirm(det, R.id.button_cancel, true, "Join request sent");
        waitFor(() -> toast().equals("Office request failed: not possible in stage none"));
    }

    @Test
    public void detailsThatFailToLoadSayItAndShowNoStage() throws Exception {
        signIn();
        // Replaces the failure cleared in seedStages, for this check only.
        server.fail("/offices/o-4", 500);
        Activity det = details("o-4");
        waitFor(() -> toast().equals("Could not load the office."));
        // With nothing loaded, the stage shows dashes and the join button is hidden.
        assertEquals("---", text(det, R.id.stage));
        assertEquals(View.GONE, det.findViewById(R.id.button_join).getVisibility());
    }

    @Test
    public void eachActionMovesTheStageAsTheServerDoes() throws Exception {
        long me = signIn().getLocalId();
        Activity det = details("o-3");
        waitFor(() -> text(det, R.id.stage).equals("Invited"));
        confirm(det, R.id.button_accept, true, "Member");
        // After accepting, o-3 sits at status 2 in the local store beside o-1, hence two.
        assertEquals(2, OfficeData.countByStatus(me, 2));
        confirm(det, R.id.button_leave, true, "Not a member");
        assertEquals(1, stage("o-3"));
        Activity joining = details("o-2");
        // o-2 starts at 3, the same pending request stage o-4 reached, so cancel is the action
        // offered.
        confirm(joining, R.id.button_cancel, true, "Not a member");
        assertEquals(1, stage("o-2"));
        // Restores the seeded stages, so o-3 is invited again after leave set it to 1 and deny can
        // be tried.
        seedStages();
        Activity invited = details("o-3");
        confirm(invited, R.id.button_deny, true, "Not a member");
        assertEquals(1, stage("o-3"));
    }

    @Test
    public void fleetUpdateReachesMainScreenAndStagePushMovesCounts() throws Exception {
        long me = signIn().getLocalId();
        Activity main = start(new Intent(app, MainActivity.class));
        // Changes a setting of the first server office, City Cabs (o-1), so the fleet update has
        // something new to bring down.
        server.getState().getJSONArray("offices").getJSONObject(0).getJSONObject("settings").put("allows_price_override", false);
        push("update-fleet", "o-1", null);
        // The notice can be any of the shown dialogs, so each dialog's body is checked.
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                TextView body = (TextView) d.findViewById(R.id.dialog_body);
                if (body != null && body.getText().toString().equals("The office City Cabs has updated its settings.")) return true;
            }
            return false;
        });
        assertFalse(OfficeData.find(me, "o-1").getSettings().allowsPriceOverride());
        final Activity menu = open(main, R.id.button_offices);
        // Moving o-1 from joined to joining turns "001" into "010".
        push("office-stage", "o-1", "joining");
        waitFor(() -> counts(menu).equals("010"));
    }
}
