/*
 * Base screen listing reasons that subclasses supply through populateItems. The shared items list
 * feeds a BookingReasonAdapter, and a row tap returns the chosen reason. The cancel button closes
 * the parent activity with RESULT_CANCELED. The title and cancel-button texts default to the
 * cancel-booking strings and can be overridden.
 */
package com.dorsavia.android.driver.fragment.base;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;

import java.util.ArrayList;

/**
 * Lists selectable reasons and returns the chosen one to the parent activity.
 */
public abstract class BookingReasonSelectFragment extends BaseFragment implements View.OnClickListener {

    protected BookingReasonAdapter adapter;
    protected ArrayList items = new ArrayList();

    @Override
    protected int getLayoutResId() {
        return R.layout.booking_reason_select_fragment;
    }

    protected String getTitleText() {
        return getString(R.string.active_booking_cancel_header_title);
    }

    protected String getAbortText() {
        return getString(R.string.active_booking_cancel_button_abort);
    }

    @Override
    public void setupViews(View view) {
        // Must run before the adapter is built, since the adapter is given this same list.
        populateItems();

        // Header title
        ((TextView) view.findViewById(R.id.title)).setText(getTitleText());
        ((TextView) view.findViewById(R.id.button_cancel)).setText(getAbortText());

        ListView lv = (ListView) view.findViewById(R.id.list);
        // Resource id 0 is passed because the adapter inflates its own row layout.
        adapter = new BookingReasonAdapter(this, parentActivity, 0, items);
        lv.setAdapter(adapter);

        for (int id : new int[]{R.id.button_cancel}) {
            view.findViewById(id).setOnClickListener(this);
        }

        view.findViewById(R.id.list_container).setVisibility(View.VISIBLE);
    }

    /**
     * Fill in the items for this list, derived classes will override
     */
    protected abstract void populateItems();

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_cancel:
                // close
                parentActivity.setResult(Activity.RESULT_CANCELED);
                parentActivity.finish();
                break;
        }

    }
}
