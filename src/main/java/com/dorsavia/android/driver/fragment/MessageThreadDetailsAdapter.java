/*
 * Renders a message thread as a list with two row types. Messages whose sender login equals the
 * signed-in driver's username use the "from me" layout, and all others use the "from them" layout.
 * Each row stores its position as a tag and uses the adapter as its click listener, so a tap
 * passes that message to the owning fragment's openReply.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;

public class MessageThreadDetailsAdapter extends ArrayAdapter<MessageData> implements View.OnClickListener {
	final MessageThreadDetailsFragment owner;
	protected ArrayList<MessageData> items;
	protected Context context;
	protected WebnetApplication app;

	public MessageThreadDetailsAdapter(MessageThreadDetailsFragment owner, Activity context, int resource, ArrayList<MessageData> items) {
		super(context, resource, items);
		this.owner = owner;
		this.items = items;
		this.context = context;
		this.app = (WebnetApplication) context.getApplication();
	}

	// 0 = sent by the driver, 1 = received
	public int getItemViewType(int position) {
		MessageData item = items.get(position);
		if (item.getFromLogin().equals(DriverStateManager.getInstance(app).getProfile().getUsername())) {
			return 0;
		} else {
			return 1;
		}
	}

	/**
	 * Must cover both values getItemViewType returns. ListView then only recycles a row into a row
	 * of the same type, which getView relies on because it picks the layout only when inflating.
	 */
	public int getViewTypeCount() {
		return 2;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		MessageData message = items.get(position);
		// The layout is chosen only for new views; a recycled convertView already has the right
		// layout thanks to the view types.
		if (view == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

			int layoutId = R.layout.message_thread_details_list_entry_from_them;
			if (message.getFromLogin().equals(DriverStateManager.getInstance(app).getProfile().getUsername())) {
				layoutId = R.layout.message_thread_details_list_entry_from_me;
			}
			view = layoutInflater.inflate(layoutId, null);
			FormatUtils.applyFonts(app, (ViewGroup) view);
		}

		FormatUtils.setText(view, R.id.name, message.getFromName());
		FormatUtils.setText(view, R.id.body, message.getBody());
		FormatUtils.setText(view, R.id.date, FormatUtils.formatDate(message.getDate()));
		// The position is tagged on every bind, not only on inflate, because recycled rows are
		// reused at other positions.
		view.setTag(R.id.tag_key_position, position);
		view.setOnClickListener(this);

		return view;
	}

	@Override
	public void onClick(View v) {
		// Reads the position tagged in getView and takes the message from the backing list at the
		// time of the tap.
		Integer position = (Integer) v.getTag(R.id.tag_key_position);
		final MessageData message = items.get(position);
		owner.openReply(message);
	}
}
