/*
 * Binds each row of a push-message cursor to a list entry showing the formatted receive time,
 * channel, type with optional sub-type, and status; the time text comes from the owning
 * PushLogListFragment.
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
import com.dorsavia.android.driver.model.PushMessageData;
import com.cylavik.toast.FormatUtils;

public class PushLogAdapter extends CursorAdapter {

    final PushLogListFragment fragment;

    public PushLogAdapter(PushLogListFragment f, Context context, Cursor c, int flags) {
        super(context, c, flags);
        fragment = f;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflating with a null parent ignores the root's layout params; fonts are applied once
        // per inflated view, not on every rebind.
        View v = LayoutInflater.from(context).inflate(R.layout.push_log_list_entry, null);
        FormatUtils.applyFonts(mContext, (ViewGroup) v);

        return v;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // CursorAdapter has already moved the cursor to this row, so the model is read from the
        // current position.
        PushMessageData log = new PushMessageData(cursor);

        ((TextView) view.findViewById(R.id.date)).setText(fragment.formatTimestamp(log.getDate().getTime()));
        ((TextView) view.findViewById(R.id.channel)).setText(log.getChannel());

        String type = log.getType();
        // For example, type "job" with sub-type "new" shows as "job / new"; a null sub-type shows
        // the type alone.
        if (log.getSubType() != null) {
            type += " / " + log.getSubType();
        }
        ((TextView) view.findViewById(R.id.type)).setText(type);

        ((TextView) view.findViewById(R.id.status)).setText(log.getStatus());
    }
}
