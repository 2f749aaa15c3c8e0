/*
 * Supplies the rows of the extras dropdown, building both the closed spinner view and the dropdown
 * rows through one shared method. Both inflate spinner_list_entry, reuse a view holder stored in
 * the row's tag, and show the extra's name. Only dropdown rows also show the price, formatted with
 * the activity booking's currency code.
 */
package com.dorsavia.android.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.model.ExtraData;
import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Custom ArrayAdapter of the extras spinner (dropdown) for selection and adding extras to a booking. 
 * 
 * @see ExtrasActivity
 * @see ExtrasListAdapter
 * 
 */
class ExtrasSpinnerAdapter extends ArrayAdapter<ExtraData> {
    
    /** The activity context of this adapter */
    final ExtrasActivity activity;

    /** Inherited constructor */
    public ExtrasSpinnerAdapter(ExtrasActivity activity, Context context, int textResourceId, ArrayList<ExtraData> objects) {
        // The text resource id goes to ArrayAdapter, but getView and getDropDownView are both
        // overridden, so rows come from spinner_list_entry.
        super(context, textResourceId, objects);
        
        this.activity = activity;
    }

    @Override
    public View getDropDownView(int pos, View convertView, ViewGroup parent) {
        return this.createView(pos, convertView, parent, true);
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        return this.createView(pos, convertView, parent, false);
    }

    /**
     * The dropdownView flag is the only difference between the two callers: true adds the
     * formatted price, false hides the price view.
     */
    private View createView(int pos, View convertView, ViewGroup parent, boolean dropdownView) {
        View rowView = convertView;
        SpinnerViewHolder holder = null;
        // A null convertView means no row to recycle, so a new one is inflated and its holder is
        // stored in the tag for later reuse.
        if (rowView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.getContext());
            rowView = inflater.inflate(R.layout.spinner_list_entry, parent, false);
            holder = new SpinnerViewHolder();

            holder.titleView = (TextView) rowView.findViewById(R.id.extrasSpinnerTextView);
            holder.priceView = (TextView) rowView.findViewById(R.id.extrasSpinnerPrice);

            rowView.setTag(holder);
        } else {
            holder = (SpinnerViewHolder) rowView.getTag();
        }
        ExtraData item = this.getItem(pos);
        holder.titleView.setText(item.getName());
        if (dropdownView) {

            // Set visible only when summary is desired.
            holder.priceView.setVisibility(View.VISIBLE);

            String priceText = FormatUtils.formatPrice(Locale.getDefault(), item.getPrice(), this.activity.booking.getCurrencyCode());
            holder.priceView.setText(priceText);
        }

        // Hide always from spinner selected item, even if someone sets it visible
        else {
            // A recycled row may have had its price made visible as a dropdown row, so it is
            // hidden again here.
            holder.priceView.setVisibility(View.GONE);
        }

        return rowView;
    }
}
