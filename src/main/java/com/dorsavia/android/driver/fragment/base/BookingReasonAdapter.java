/*
 * Array adapter for the reason list of BookingReasonSelectFragment. Each row shows a ReasonItem
 * message. Tapping a row returns that reason's id and message to the parent activity as RESULT_OK
 * and then finishes the activity.
 */
package com.dorsavia.android.driver.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;

import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;

public class BookingReasonAdapter extends ArrayAdapter implements View.OnClickListener {

    final BookingReasonSelectFragment fragment;
    protected WebnetApplication app;
    protected Context context;
    protected ArrayList reasons;

    public BookingReasonAdapter(BookingReasonSelectFragment bookingReasonSelectFragment, Activity activity, int resId, ArrayList reasons) {
        // The layout id passed to the superclass is not used for rows, since getView inflates its
        // own entry layout.
        super(activity, resId, reasons);
        fragment = bookingReasonSelectFragment;
        this.reasons = reasons;
        context = activity;
        app = (WebnetApplication) activity.getApplication();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ReasonItem reason = (ReasonItem) reasons.get(position);
        // A recycled view is reused as it is. Only new views are inflated and have their text
        // scaled, so each view is scaled once.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            v = vi.inflate(R.layout.booking_reason_select_list_entry, null);

            // Scale all text elements on layout inflate
            FormatUtils.scaleTextViews(app, (ViewGroup) v);
        }

        ((TextView) v.findViewById(R.id.label)).setText(reason.getMessage());

        // Store the position so the click handler can find the item
        v.setTag(R.id.tag_key_position, position);
        // The tag and listener are set on every bind because a recycled view may have belonged to
        // another position.
        v.setOnClickListener(this);

        return v;
    }

    @Override
    public void onClick(View view) {

        // The position comes from the tag set in getView, so it matches the row as it was last
        // bound.
        final Integer pos = (Integer) view.getTag(R.id.tag_key_position);
        ReasonItem item = (ReasonItem) reasons.get(pos);

        Intent result = new Intent();
        result.putExtra("reason_id", item.getId());
        result.putExtra("reason_message", item.getMessage());

        fragment.parentActivity.setResult(Activity.RESULT_OK, result);
        fragment.parentActivity.finish();
    }
}
