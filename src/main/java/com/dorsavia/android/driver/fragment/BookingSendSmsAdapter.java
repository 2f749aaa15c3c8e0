/*
 * Turns a list of SendSmsItem entries into rows that show each item's label. Tapping a row passes
 * that item's action to the sender of the owning BookingSendSMSFragment. getView stores each row's
 * position as a view tag and onClick reads it back, so one listener serves every row.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;

public class BookingSendSmsAdapter extends ArrayAdapter implements View.OnClickListener {

    protected Context context;
    protected WebnetApplication app;
    protected ArrayList items;
	final BookingSendSMSFragment fragment;

    public BookingSendSmsAdapter(BookingSendSMSFragment fragment, Activity context, int resource, ArrayList items) {
        super(context, resource, items);
        this.fragment = fragment;
        this.items = items;
        this.context = context;
        app = (WebnetApplication) context.getApplication();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// The items list must hold SendSmsItem objects; anything else fails this cast.
    	SendSmsItem data = (SendSmsItem) items.get(position);

        View view = convertView;
        // Fonts are applied only to newly inflated rows; recycled rows keep the fonts set when
        // they were first made.
        if (view == null) {
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = vi.inflate(R.layout.booking_send_sms_list_entry, null);
            FormatUtils.applyFonts(app, (ViewGroup) view);
        }
        
        ((TextView)view.findViewById(R.id.label)).setText(data.getLabel());
        
        // Rewritten on every call because recycled views move between positions, so a tap always
        // maps to the row now shown.
        view.setTag(R.id.tag_key_position, position);
        view.setOnClickListener(this);
        return view;
    }

	@Override
    public void onClick(View view) {
		Integer pos = (Integer) view.getTag(R.id.tag_key_position);
    	SendSmsItem data = (SendSmsItem) items.get(pos);
    	fragment.sender.send(data.getAction());
    }
}
