/*
 * Binds event log rows from a cursor. Each row is read into an EventData, whose date goes through
 * the owning list fragment's timestamp formatter and whose message fills the event text.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.model.EventData;
import com.cylavik.toast.FormatUtils;

public class EventLogAdapter extends CursorAdapter {
	/**
	 * Kept only to reach formatTimestamp, so dates here are formatted the same way as elsewhere in
	 * that fragment.
	 */
	final EventLogListFragment owner; 
	
	public EventLogAdapter(EventLogListFragment owner, Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.owner = owner;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		// Reads the row the cursor is positioned on; CursorAdapter moves the cursor to the row's
		// position before calling bindView.
		EventData event = new EventData(cursor);
		((TextView) view.findViewById(R.id.date)).setText(
				owner.formatTimestamp(Long.valueOf(event.getDate().getTime())));
		((TextView) view.findViewById(R.id.event)).setText(event.getMessage());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = LayoutInflater.from(context);
		// Inflated without a parent. applyFonts runs once per new view, not on every bind.
		View view = inflater.inflate(R.layout.event_log_list_entry, null);
		FormatUtils.applyFonts(mContext, (ViewGroup) view);
		return view;
	}
}
