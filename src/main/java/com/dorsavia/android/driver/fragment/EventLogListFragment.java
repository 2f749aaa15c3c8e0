/*
 * Lists the current driver's event log through a cursor-backed adapter. The query runs again on
 * every resume and on the refresh button, and tapping an entry opens it in a detail activity. The
 * fragment owns the CursorHelper behind the adapter's cursor: reloadEvents swaps a new cursor in,
 * closes the helper it replaces and keeps the new one, and onDestroy closes the last one. When a
 * query returns no cursor or no rows, the empty container is shown instead of the list.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.DetailViewerActivity;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.db.CursorHelper;
import com.dorsavia.android.driver.model.EventData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.FormatUtils;
import logging.AppLog;

public final class EventLogListFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener {
	protected EventLogAdapter adapter;
	protected CursorHelper eventCursor;
	
	@Override
	protected int getLayoutResId() {
		return R.layout.event_log_list_fragment;
	}

	@Override
	protected void setupViews(View v) {
		int[] ids = new int[] {
			R.id.button_refresh,
			R.id.button_copy,
			R.id.button_mail
		};
		for (int i : ids) {
			v.findViewById(i).setOnClickListener(this);
		}

		final ListView listView = (ListView) v.findViewById(R.id.list);
		// Starts with no cursor; rows only appear once reloadEvents swaps one in.
		adapter = new EventLogAdapter(this, getActivity(), null, 0);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
		
		((ImageView) v.findViewById(R.id.button_copy)).setVisibility(View.INVISIBLE);
		((ImageView) v.findViewById(R.id.button_mail)).setVisibility(View.INVISIBLE);
	}

	@Override
	public void onResume() {
		super.onResume();
		reloadEvents();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (eventCursor != null) {
			eventCursor.close();
		}
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// The list id comes from the cursor's _id column, which CursorAdapter requires, and is
		// used to look the event up among the current driver's events.
		EventData event = EventData.findEvent(DriverStateManager.getInstance(app).getDriverId(), id);
		if (event != null) {
			Intent data = new Intent();
			data.putExtra("type", 2);
			data.putExtra("event", event);
			ActivityLauncher.startActivityForResult(
					parentActivity, 
					DetailViewerActivity.class, 
					7, 
					data);
			parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
		} else {
			AppLog.warn("[EVENT LOG LIST FRAGMENT] can't find log entry!");
		}
	}

	protected void reloadEvents() {
		CursorHelper helper = EventData.queryEvents(DriverStateManager.getInstance(app).getDriverId());
		Cursor cursor = null;

		// When the query returns nothing, the adapter keeps its previous cursor and only the
		// visibility below changes.
		if (helper != null && helper.getCursor() != null) {
			cursor = helper.getCursor();
			AppLog.debug("[EVENT LOG LIST FRAGMENT] " + getClass().getName() + "cursor item count: " + cursor.getCount());
			// swapCursor returns the old cursor without closing it, which is why the previous
			// helper is closed by hand right after.
			adapter.swapCursor(cursor);
			adapter.notifyDataSetChanged();
			// release the previously shown cursor before keeping the new one
			if (eventCursor != null) {
				eventCursor.close();
			}
			eventCursor = helper;
		}

		if (cursor != null && cursor.getCount() > 0) {
			FormatUtils.setVisibility(getView(), R.id.list_container, View.VISIBLE);
			FormatUtils.setVisibility(getView(), R.id.list_empty_container, View.GONE);

		} else {
			FormatUtils.setVisibility(getView(), R.id.list_container, View.GONE);
			FormatUtils.setVisibility(getView(), R.id.list_empty_container, View.VISIBLE);

		}
	}

	/**
	 * Gives the absolute date followed by the age. For example, an event 45,500 ms old gives "(45s
	 * ago)" because the division truncates. Because the difference is absolute, a time 30 s in the
	 * future also reads "30s ago".
	 */
	protected String formatTimestamp(Long value) {
		String str = FormatUtils.formatDate(value, "yyyy-MM-dd HH:mm:ss");
		str += " (";
		Long diff = Math.abs(value.longValue() - System.currentTimeMillis());
		// under a minute show plain seconds, otherwise the relative time text
		if (diff < 60000) {
			str += diff.longValue() / 1000;
			str += "s";
		} else {
			String rel = FormatUtils.formatRelative(value);
			// Drops the first character of formatRelative's text, so that text must not be empty.
			str += rel.substring(1);
		}
		str += " ago)";

		return str;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_refresh:
			reloadEvents();
			break;
		}
	}
}
