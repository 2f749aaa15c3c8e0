package com.dorsavia.android.driver.fragment.base;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.db.CursorHelper;

import logging.AppLog;

import com.cylavik.toast.FormatUtils;

/**
 * Displays a list of offices to which requests are sent set-up.
 */
public abstract class OfficeRequestListBaseFragment extends BaseFragment {

    protected CursorHelper cursorHelper;
    protected OfficeRequestListAdapter adapter;
    protected AdapterView.OnItemClickListener itemClickListener = new OfficeItemClickListener(this);

    @Override
    protected int getLayoutResId() {
        return R.layout.office_request_list_fragment;
    }

    @Override
    protected void setupViews(View view) {

        // A recreated view gets a new helper, so the one held from before is closed.
        if (cursorHelper != null) {
            cursorHelper.close();
        }
        // setupViews assumes createCursorHelper returns a helper with a cursor here.
        cursorHelper = createCursorHelper();
        adapter = new OfficeRequestListAdapter(this, getActivity(), cursorHelper.getCursor(), 0);

        ListView listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Components maintaining the cursor helper should call refreshList() to reload the booking list data.
     */
    protected abstract CursorHelper createCursorHelper();

    /**
     * Load current list items and display the list, or display the empty message instead.
     */
    protected void refreshList() {
        CursorHelper newCursorHelper = createCursorHelper();
        // On an invalid helper the old cursor is kept, but visibility below is still recomputed
        // from the adapter.
        if (newCursorHelper != null && newCursorHelper.getCursor() != null) {
            Cursor curs = newCursorHelper.getCursor();

            AppLog.debug("[OFFICE REQUEST LIST BASE FRAGMENT] " + this.getClass().getName() + "cursor item count: " + curs.getCount());

            adapter.swapCursor(curs);
            adapter.notifyDataSetChanged();

            // Clean the older CursorHelper
            if (cursorHelper != null) {
                // Closed only after the swap, so the adapter never holds a closed cursor.
                cursorHelper.close();
            }

            // Parse new CursorHelper
            cursorHelper = newCursorHelper;
        }

        if (adapter.getCount() > 0) {
            FormatUtils.setVisibility(getView(), R.id.list, View.VISIBLE);
            FormatUtils.setVisibility(getView(), R.id.list_empty_container, View.GONE);
        }
        else {
            FormatUtils.setVisibility(getView(), R.id.list, View.GONE);
            FormatUtils.setVisibility(getView(), R.id.list_empty_container, View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume.
        refreshList();
    }

    @Override
    public void onDestroy() {
        if (cursorHelper != null) {
            cursorHelper.close();
        }

        super.onDestroy();
    }

}
