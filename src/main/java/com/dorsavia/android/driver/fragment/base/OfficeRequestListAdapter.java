package com.dorsavia.android.driver.fragment.base;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.toast.FormatUtils;

/**
 * Binds the offices of a request list by name, in the same row as the office search. The row id
 * is the office's local id.
 */
public class OfficeRequestListAdapter extends CursorAdapter {
	final OfficeRequestListBaseFragment owner;

	public OfficeRequestListAdapter(OfficeRequestListBaseFragment owner, Context context, Cursor c, int flags) {
		super(context, c, flags);
		this.owner = owner;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		FormatUtils.setText(view, R.id.name, new OfficeData(cursor).getName());
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.office_search_list_entry, null);
		FormatUtils.applyFonts(mContext, (ViewGroup) view);
		return view;
	}
}
