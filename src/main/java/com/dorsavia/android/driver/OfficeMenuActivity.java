package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.event.OfficeStageEvent;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ActivityLauncher;

/**
 * The office menu with the hunting, joining and joined counts
 */
public class OfficeMenuActivity extends BaseActivity {
    
    /** The click listener for the menu buttons */
    protected View.OnClickListener clickListener = new OfficeMenuClickListener(this);
    
    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.office_menu_activity);
        
        // A button missing from the layout is skipped by the null check below rather than failing.
        final int[] areaWithOnClick = {
            R.id.button_office_hunting,
            R.id.button_office_joining,
            R.id.button_office_joined,
            R.id.button_join, 
        };
        
        for (int id : areaWithOnClick) { 
            View view = findViewById(id);
            if (view != null) view.setOnClickListener(clickListener);
        }
        
        // Fills the counts at creation without waiting for a stage event.
        refreshStageCounts();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Launch the office request list
     *
     * @param mode
     *      One of:
     *       0: to show invitations
     *       1: to show join requests
     *       2: to show memberships
     */
    protected void openRequestList(int mode) {

        // flip the page
        Intent intent = new Intent();
        // OfficeRequestListActivity reads this as 0 invitations, 1 join requests, 2 memberships;
        // any other value makes it finish.
        intent.putExtra("mode", mode);
        ActivityLauncher.startActivity(this, OfficeRequestListActivity.class, intent);
        // Called right after the launch so the slide-in replaces the default transition.
        overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
    }
    
    /**
     * Annotate the menu with the counts from the event
     */
    public void onEventMainThread(OfficeStageEvent event) {
        // Counts carried by the event are shown as they are, without reading the stored data
        // again.
        updateStageCounts(event);
    }
    
    protected void refreshStageCounts() {
        updateStageCounts(null);
    }
    

    /**
     * Update the stage counts and the button styles if required
     * @param event
     *      The stage-flip event, if available. If unknown, will load the info
     *      to construct it.
     */
    protected void updateStageCounts(OfficeStageEvent event) {
        
        // crafting a fake event
        if (event == null) {
            // With no event, the counts come from the stored office data for the current driver.
            // They use the same status codes as the office details view.
            event = new OfficeStageEvent();
            // 4: hunting, 3: joining, 2: joined
            event.setHuntingCount(OfficeData.countByStatus(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(), 4));
            event.setJoiningCount(OfficeData.countByStatus(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(), 3));
            event.setJoinedCount (OfficeData.countByStatus(DriverStateManager.getInstance(WebnetApplication.getInstance()).getDriverId(), 2));
        }

        // the item classes
        final int normal = R.drawable.menu_button_selector;
        final int highlight = R.drawable.menu_button_selector_highlight;
        
        // set the numbers
        final int hunting = event.getHuntingCount();
        final int joining = event.getJoiningCount();
        final int joined  = event.getJoinedCount();
        showMessage(R.id.office_hunting_count, String.valueOf(hunting));
        showMessage(R.id.office_joining_count, String.valueOf(joining));
        showMessage(R.id.office_joined_count,  String.valueOf(joined));
        LinearLayout layout = null;
        // Each button below follows its own count: 0 gives the normal selector and any other
        // value the highlight.
        layout = (LinearLayout) findViewById(R.id.button_office_hunting);
        layout.setBackgroundResource(hunting == 0 ? normal : highlight);
        layout = (LinearLayout) findViewById(R.id.button_office_joined);
        layout.setBackgroundResource(joined == 0 ? normal : highlight);
    }
}
