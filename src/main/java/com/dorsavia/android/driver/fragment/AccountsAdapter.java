/*
 * CursorAdapter for the account list. newView inflates an entry layout and applies the app fonts,
 * and bindView fills the entry from the current row's name and username columns.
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
import com.cylavik.toast.FormatUtils;

/**
 * Binds the stored accounts: the driver's name and login. The row id is the profile's local id.
 */
public class AccountsAdapter extends CursorAdapter {
	final AccountListFragment owner;

	public AccountsAdapter(AccountListFragment owner, Context context, Cursor c, int flags) {
		// As CursorAdapter requires, the cursor must contain an _id column; the flags are passed
		// on unchanged.
		super(context, c, flags);
		this.owner = owner;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(R.id.name)).setText(cursor.getString(cursor.getColumnIndex("name")));
		((TextView) view.findViewById(R.id.login)).setText(cursor.getString(cursor.getColumnIndex("username")));
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// Inflated with a null parent, so the layout_ attributes on the entry's root are ignored.
		View view = LayoutInflater.from(context).inflate(R.layout.account_list_entry, null);
		FormatUtils.applyFonts(mContext, (ViewGroup) view);
		return view;
	}
}
