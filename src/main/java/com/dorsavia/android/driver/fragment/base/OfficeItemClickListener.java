/*
 * Item click handler for OfficeRequestListBaseFragment. The tapped row id is used to load that
 * office for the current driver. The office is then passed under the "office" extra to
 * OfficeDetailsActivity, which opens with a slide-up transition. A row whose office cannot be
 * loaded only logs an error.
 */
package com.dorsavia.android.driver.fragment.base;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.OfficeDetailsActivity;
import com.dorsavia.android.driver.model.OfficeData;
import com.dorsavia.android.driver.state.DriverStateManager;

import logging.AppLog;

import com.cylavik.toast.ActivityLauncher;

class OfficeItemClickListener implements AdapterView.OnItemClickListener {

    final OfficeRequestListBaseFragment fragment;

    OfficeItemClickListener(OfficeRequestListBaseFragment officeRequestListBaseFragment) {
        fragment = officeRequestListBaseFragment;
    }

    /**
     * List item selected.
     */
    @Override
    public void onItemClick(AdapterView parent, View view, int index, long id) {
        // The row id comes from the adapter's cursor and is passed as the office id.
        OfficeData office = OfficeData.loadForDriver(DriverStateManager.getInstance(fragment.app).getDriverId(), id);
        if (office != null) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra("office", office);
            ActivityLauncher.startActivity(fragment.parentActivity, OfficeDetailsActivity.class, returnIntent);
            fragment.parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
        }
        else {
            AppLog.error("[OFFICE REQUEST LIST BASE FRAGMENT] can't find office data!");
        }
    }
}
