package com.dorsavia.android.driver;

import logging.AppLog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.nhaarman.listviewanimations.util.Insertable;
import com.dorsavia.android.driver.model.ExtraData;
import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Custom ArrayAdapter of the list of extras assigned to a booking. 
 * 
 * @see ExtrasActivity
 * @see ExtrasSpinnerAdapter
 * 
 */
class ExtrasListAdapter extends ArrayAdapter<ExtraData> implements Insertable {
    
    /** The activity context of this adapter */
    final ExtrasActivity activity;
    
    /** The inflater instance used to create new row views */
    private LayoutInflater inflater;
    
    /** The click listener instance for 'delete' button event handling per row */
    private View.OnClickListener removeClickListener;
    
    /** Inherited constructor */
    public ExtrasListAdapter(ExtrasActivity activity, Context context, ArrayList<ExtraData> objects) {
        // The resource id 0 is never used, since getView inflates its own row layout.
        super(context, 0, objects);

        this.inflater = LayoutInflater.from(this.getContext());
        
        this.activity = activity;
        
        // Initialize the click listener instance for the 'delete' button event handling
        this.removeClickListener = new ExtrasRemoveClickListener(this, this.activity);
    }

    /** Creates a new view holder instance and the corresponding binding with the row views */
    private ExtrasViewHolder createHolder(View row, ExtraData item) {

        // Create a new view holder instance.
        ExtrasViewHolder holder = new ExtrasViewHolder();

        // Get the list row controls.
        holder.titleView = (TextView) row.findViewById(R.id.extrasEntryTitleTextView);
        holder.priceView = (TextView) row.findViewById(R.id.extrasEntryPrice);
        holder.removeButton = (ImageButton) row.findViewById(R.id.extrasEntryRemoveImageButton);

        // Store the row view instance in the view holder.
        holder.rowView = row;
        
        // Bind the view holder to the removeButton View for use in the onClickListener
        holder.removeButton.setTag(holder);
        // A single listener serves every row. The holder stored as the button's tag tells it which
        // row was clicked.
        holder.removeButton.setOnClickListener(this.removeClickListener);
        
        // Bind view holder instance to the root view element
        row.setTag(holder);

        return holder;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /** Each extra keeps its id when rows are inserted or removed. */
    @Override
    public long getItemId(int pos) {
        return System.identityHashCode(this.getItem(pos));
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ExtraData item = this.getItem(pos);
        View row = convertView;
        ExtrasViewHolder holder = null;
        if (row == null) {
            row = this.inflater.inflate(R.layout.extras_list_entry, parent, false);
            // Only newly inflated rows get a new holder. Recycled rows reuse the holder from their
            // tag, so every visible field must be set below on each call.
            holder = createHolder(row, item);
        } else {
            holder = (ExtrasViewHolder) row.getTag();
        }
        holder.titleView.setText(item.getName());

        // The currency comes from the activity's booking, so all rows use the booking's currency
        // code.
        String priceText = FormatUtils.formatPrice(Locale.getDefault(), item.getPrice(), this.activity.booking.getCurrencyCode());
        holder.priceView.setText(priceText);
        
        return row;
    }

    @Override
    public void add(int pos, Object item) {
        // Insertable passes an Object, which is assumed to be an ExtraData.
        this.addExtra(pos, (ExtraData) item);
    }

    /** Inserts element at specific position into ExtrasAdapter and notifies observers about a data set change */
    public void addExtra(int pos, ExtraData extraData) {
        AppLog.debug("[EXTRAS ACTIVITY] adding, pos=" + pos + ", extra = '" + extraData.getName() + "'");
        this.insert(extraData, pos);
        this.notifyDataSetChanged();
    }
}
