/*
 * Hosts one list fragment chosen by the integer "mode" extra (0 invitations, 1 join-request
 * progress, 2 memberships) and sets the matching title; any other case closes the activity.
 */
package com.dorsavia.android.driver;

import android.os.Bundle;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.fragment.InvitationListFragment;
import com.dorsavia.android.driver.fragment.JoiningListFragment;
import com.dorsavia.android.driver.fragment.MembershipListFragment;

/**
 * The list of office requests for the given mode
 */
public final class OfficeRequestListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        // call the parent
        super.onCreate(savedInstanceState);
        setContentView(R.layout.office_request_list_activity);
        
        // get the mode info
        final Bundle extras = getIntent().getExtras();
        // getExtras is null when the intent carries no extras, so the activity closes before
        // reading a mode.
        if (extras == null) {
            finish();
            return;
        }
        // A missing "mode" key reads as -1, which no case matches.
        final int mode = extras.getInt("mode", -1);
        switch (mode) {
            
            // invitations
            case 0:
                showMessageResource(R.id.title, R.string.fleet_menu_invitations);
                showFragment(new InvitationListFragment(), false);
                break;
                
            // join request progress
            case 1:
                showMessageResource(R.id.title, R.string.office_request_list_title_joining);
                showFragment(new JoiningListFragment(), false);
                break;
                
            // memberships
            case 2:
                showMessageResource(R.id.title, R.string.fleet_menu_fleet_membership);
                showFragment(new MembershipListFragment(), false);
                break;
                
            // unknown mode
            default:
                // Values such as -1 or 3 land here and close the activity without setting a title
                // or adding a fragment.
                finish();
                break;
        }
    }
}
