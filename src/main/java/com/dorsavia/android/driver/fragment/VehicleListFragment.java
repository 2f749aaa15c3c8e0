/*
 * Lists the current driver's vehicles through VehicleListAdapter, loading them on view setup and
 * again on each resume so changes show when the user returns. reloadCursor swaps in a fresh query,
 * closes the previously held CursorHelper and switches between the list and an empty placeholder.
 */
package com.dorsavia.android.driver.fragment;

import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import logging.AppLog;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.model.VehicleData;
import com.dorsavia.android.driver.state.DriverStateManager;

public class VehicleListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private ListView listView;
    private View emptyView;
    private VehicleListAdapter adapter;

    /**
     * Owns the cursor the adapter shows; it is closed when replaced and in onDestroy.
     */
    private CursorHelper cursorHolder;

    @Override
    protected int getLayoutResId() {
        return R.layout.vehicle_list_fragment;
    }

    @Override
    protected void setupViews(View view) {

        emptyView = view.findViewById(R.id.list_empty_container);

        // list and its adapter
        adapter = new VehicleListAdapter(this, getActivity(), null, 0);
        listView = (ListView) view.findViewById(R.id.list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);

        // Loads at once so the list or placeholder is right before onResume reloads again.
        reloadCursor();
    }

    @Override
    public void onResume() {
        super.onResume();
        reloadCursor();
    }

    @Override
    public void onDestroy() {

        if (cursorHolder != null) {
            cursorHolder.close();
        }

        super.onDestroy();
    }

    /******************** UI HANDLING ********************************************************************************/

    @Override
    public void onItemClick(AdapterView parent, View view, int position, long id) {
    }

    /******************* LIST REQUERY ************************************************************************/

    protected void reloadCursor() {

        CursorHelper holder = VehicleData.query(DriverStateManager.getInstance(app).getDriverId());

        if (holder != null && holder.getCursor() != null) {

            Cursor cursor = holder.getCursor();

            AppLog.debug("[VEHICLE LIST FRAGMENT] " + getClass().getName() + "cursor item count: " + cursor.getCount());

            // swapCursor hands back the old cursor unclosed, so the previous holder is closed
            // below, only after the swap.
            adapter.swapCursor(cursor);
            adapter.notifyDataSetChanged();

            if (cursorHolder != null) {
                cursorHolder.close();
            }
            cursorHolder = holder;
        }

        //
        // show / hide UI groups
        //

        if (adapter.getCount() > 0) {
            // If the query returned no cursor the old one stays and this follows its count; with
            // none ever loaded the count is 0 and the placeholder shows.
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
        else {
            listView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }
}
