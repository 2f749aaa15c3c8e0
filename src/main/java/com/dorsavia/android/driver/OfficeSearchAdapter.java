package com.dorsavia.android.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.OfficeData;
import com.cylavik.toast.ActivityLauncher;
import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;

/**
 * This is the ListAdapter that is used to supply the views to the ListView used
 * to display the office search results.
 * 
 */
public class OfficeSearchAdapter extends ArrayAdapter implements
		View.OnClickListener {

	protected ArrayList items;
	protected Context context;
	protected WebnetApplication app;
	final OfficeSearchActivity activity;

	/**
	 * Creates a new adapter with the given ListView elements.
	 * 
	 * @param activity
	 *            the search activity showing the list
	 * @param context
	 *            the context of the application.
	 * @param item_layout_id
	 *            the id of the layout to be used for each item of the list
	 * @param items
	 *            the ArrayList with the elements of the list view
	 */
	public OfficeSearchAdapter(OfficeSearchActivity activity, Activity context,
			int item_layout_id, ArrayList items) {
		super(context, item_layout_id, items);
		this.activity = activity;
		this.items = items;
		this.context = context;
		// The context must be an Activity whose application is a WebnetApplication, or this cast
		// throws.
		this.app = (WebnetApplication) context.getApplication();
	}

	/** {@inheritDoc} */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Get the data item for this position
		OfficeData item = (OfficeData) items.get(position);

		// Check if an existing view is being reused, otherwise inflate the view
		View view = convertView;
		// Fonts are applied only when a row is inflated; recycled rows keep the fonts they already
		// have.
		if (view == null) {
			LayoutInflater vi = (LayoutInflater) getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.office_search_list_entry, null);
			FormatUtils.applyFonts(app, (ViewGroup) view);
		}

		// Populate the data into the template view using the data object
		FormatUtils.setText(view, R.id.name, item.getName());

		// Set OnClickListener for items
		view.setTag(R.id.tag_key_position, position);
		// The adapter handles every row's clicks itself. The position tag is rewritten on each
		// bind because a recycled row still carries its previous row's tag.
		view.setOnClickListener(this);

		// Return the completed view to render on screen
		return view;
	}

	/** {@inheritDoc} */
	@Override
	public void onClick(View view) {
		// Reads the position stored by getView to find the clicked office in items.
		Integer position = (Integer) view.getTag(R.id.tag_key_position);
		OfficeData office = (OfficeData) items.get(position);

		Intent i = new Intent();
		// The whole office is passed as the "office" extra.
		i.putExtra("office", office);

		ActivityLauncher.startActivity(context, OfficeDetailsActivity.class, i);
		activity.overridePendingTransition(
				R.anim.activity_slide_in_up, R.anim.fade_out);
	}
	
}
