/*
 * Shows one office's name and the driver's membership stage, and lets the driver join, leave or
 * cancel a join request, or accept or deny an invitation. onCreate needs an OfficeData parcel
 * under "office". It wires the five buttons, draws the empty state and starts an OfficeLoadTask
 * for the requested office. Each click opens a confirmation dialog whose request code is the
 * clicked button's view id. onDialogConfirmed switches on that id to start an OfficeActionTask
 * with the shared office field, which updateViews also reads to pick the stage label and the
 * visible controls.
 */
package com.dorsavia.android.driver;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseActivity;
import com.dorsavia.android.driver.fragment.dialog.ConfirmDialogListener;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

/**
 * The office details view
 */
public final class OfficeDetailsActivity extends BaseActivity
                                         implements View.OnClickListener, ConfirmDialogListener {
    /** The office data, set once the details are loaded */
    protected volatile OfficeData office = null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.office_details_activity);

        // checking the intent parameters
        final Intent intent = getIntent();
        // getParcelableExtra returns null when the extra is absent, so an intent without "office"
        // ends at the check below.
        final OfficeData requestedOffice = (OfficeData) intent.getParcelableExtra("office");
        if (requestedOffice == null) {
            ToastTools.showError("Missing office data!");
            finish();
            // finish does not stop onCreate by itself, so without this return the listeners and
            // the load task would still be set up for a closing activity.
            return;
        }
        
        // listeners
        final int[] areaWithOnClick = {
          R.id.button_join,
          R.id.button_leave,
          R.id.button_accept,
          R.id.button_deny,
          R.id.button_cancel,
        };
        for (int id : areaWithOnClick) {
            // findViewById returns null for an id the layout lacks, which would throw here, so the
            // layout must contain all five buttons.
            findViewById(id).setOnClickListener(this);
        }
        
        // show the initial (empty) state
        updateViews();
        
        // load the office details
        FormatUtils.execute(new OfficeLoadTask(this, requestedOffice));
    }

    /**
     * Asks for confirmation of the clicked action
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        switch (id) {

            // making a join request
            case R.id.button_join:
                // The view id doubles as the dialog request code and comes back unchanged in
                // onDialogConfirmed, where it selects the action.
                showConfirmDialog(id, R.string.office_details_dialog_confirm_join_body);
                break;
                
            // leaving the office
            case R.id.button_leave:
                showConfirmDialog(id, R.string.office_details_dialog_confirm_leave_body);
                break;
                
            // accepting the invitation
            case R.id.button_accept:
                showConfirmDialog(id, R.string.office_details_dialog_confirm_invitation_accept_body);
                break;
                
            // denying the invitation
            case R.id.button_deny:
                showConfirmDialog(id, R.string.office_details_dialog_confirm_invitation_deny_body);
                break;
                
            // cancelling the join request
            case R.id.button_cancel:
                showConfirmDialog(id, R.string.office_details_dialog_confirm_request_cancel_body);
                break;
        }
    }

    @Override
    public void onDialogCancelled(int request) {
        // ignore cancels
    }
    
    /**
     * Confirm prompt result listener: runs the confirmed action
     */
    @Override
    public void onDialogConfirmed(int request) {
        // The request is the button id passed to showConfirmDialog, and any other value is
        // ignored. The task gets whatever office holds at confirmation time, not the parceled
        // request.
        switch (request) {
            case R.id.button_join:
            case R.id.button_leave:
            case R.id.button_cancel:
                FormatUtils.execute(new OfficeActionTask(this, office));
                break;
            case R.id.button_accept:
                FormatUtils.execute(new OfficeActionTask(this, office, true));
                break;
            case R.id.button_deny:
                FormatUtils.execute(new OfficeActionTask(this, office, false));
                break;
        }
    }
    
    /**
     * Every flag starts false, so only the matched status turns a control on. For example, status
     * 3 shows the joining stage and only the cancel button. A status outside 1 to 4 keeps the
     * unknown stage with all four controls hidden.
     */
    protected void updateViews() {
        // update the stage info and visible buttons
        int stage = R.string.office_details_stage_unknown;
        boolean showCancel = false;
        boolean showJoin = false;
        boolean showLeave = false;
        boolean showBusy = false;
        if (office != null) {
            
            // checking the office state
            switch (office.getStatus()) {
                
                // no office membership
                case 1:
                    stage = R.string.office_details_stage_none;
                    showJoin = true;
                    break;
                
                // joining this office
                case 3:
                    stage = R.string.office_details_stage_joining;
                    showCancel = true;
                    break;
                
                // joined already
                case 2:
                    stage = R.string.office_details_stage_joined;
                    showLeave = true;
                    break;
                
                // hunting this office
                case 4:
                    stage = R.string.office_details_stage_hunting;
                    showBusy = true;
                    break;
            }
            
            // show the labels
            showMessageResource(R.id.stage, stage);
            showMessage(R.id.name, office.getName());
        
        // uninitialized
        } else {
            // While office is still null, both labels show placeholder dashes instead of a stage
            // resource.
            showMessage(R.id.name, "---");
            showMessage(R.id.stage, "---");
        }
        
        // show/hide the buttons
        setIndicator(R.id.button_cancel, showCancel);
        setIndicator(R.id.button_join, showJoin);
        setIndicator(R.id.button_leave, showLeave);
        setIndicator(R.id.hunting_container, showBusy);
    }
}
