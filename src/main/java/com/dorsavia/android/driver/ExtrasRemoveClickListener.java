/*
 * Handles a tap on a row's delete button in the extras list by removing that extra from the
 * activity's list, refreshing the adapter and marking the extras as changed, and swaps the list
 * for the empty indicator once no extras remain.
 */
package com.dorsavia.android.driver;

import android.view.View;

import com.fabe.android.driver.R;

class ExtrasRemoveClickListener implements View.OnClickListener {

    final ExtrasListAdapter adapter;

    final ExtrasActivity activity;

    ExtrasRemoveClickListener(ExtrasListAdapter adapter, ExtrasActivity activity) {
        this.adapter = adapter;
        this.activity = activity;
    }

    /** Called when a view has been clicked and the 'delete' button is pressed. */
    @Override
    public void onClick(final View v) {
        ExtrasViewHolder holder = (ExtrasViewHolder) v.getTag();
        // The position is looked up at click time from the row stored in the holder, because
        // recycled rows show different extras over time.
        int pos = this.adapter.activity.extrasListView.getPositionForView(holder.rowView);
        this.adapter.activity.extras.remove(pos);
        this.adapter.activity.extrasAdapter.notifyDataSetChanged();
        this.adapter.activity.extrasChanged = true;
        if (this.adapter.activity.extras.size() == 0) {
            this.adapter.activity.setIndicator(R.id.extrasListEmpty, true);
            this.adapter.activity.setIndicator(R.id.extrasListView, false);
        }
    }
}
