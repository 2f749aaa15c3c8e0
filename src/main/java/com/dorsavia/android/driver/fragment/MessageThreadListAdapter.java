/*
 * Renders one row per message thread: sender name, body, date, an unread marker, and a type icon
 * plus an avatar chosen from the message type. All rows inflate the same layout, and fonts are
 * applied once when a row is inflated. Each bind tags the row with its position, so a tap can look
 * the message up and ask the owning list fragment's target fragment, as a MenuActionListener, to
 * open that message's thread.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.listener.MenuActionListener;
import com.dorsavia.android.driver.model.MessageData;
import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;

public class MessageThreadListAdapter extends ArrayAdapter<MessageData> implements View.OnClickListener {
	MessageThreadListFragment owner;
	protected ArrayList<MessageData> items;
	protected WebnetApplication app;

	protected MessageThreadListAdapter(MessageThreadListFragment owner, Activity context, ArrayList<MessageData> items) {
        super(context, 0, items);
		this.owner = owner;
		this.items = items;
		this.app = (WebnetApplication) context.getApplication();
	}

	@Override
	public int getItemViewType(int position) {
		// Position 0 gets its own view type, so the first row is never recycled into another
		// position or the other way round, even though both types inflate the same layout.
		if (position == 0) return 0;
		return 1;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		MessageData message = items.get(position);
		if (v == null) {
			LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
					Activity.LAYOUT_INFLATER_SERVICE);

			int layoutId = R.layout.message_thread_list_entry;
			v = layoutInflater.inflate(layoutId, null);
			FormatUtils.applyFonts(app, (ViewGroup) v);
		}

		FormatUtils.setText(v, R.id.name, message.getFromName());
		FormatUtils.setText(v, R.id.body, message.getBody());
		FormatUtils.setText(v, R.id.date, FormatUtils.formatDate(message.getDate()));
		// INVISIBLE rather than GONE keeps the marker's space, so read rows keep the same layout
		// as unread ones.
		FormatUtils.setVisibility(v, R.id.is_new, message.isRead() ? View.INVISIBLE : View.VISIBLE);

		int typeIconId = R.drawable.message_avatar_passenger;
		int avatarIconId = R.drawable.message_avatar_passenger;
		// 1 = controller, 2 = passenger, 3 = system
		switch (message.getType()) {
		case 2:
			typeIconId = R.drawable.message_type_passenger;
			avatarIconId = R.drawable.message_avatar_passenger;
			break;
		case 1:
			typeIconId = R.drawable.message_type_controller;
			avatarIconId = R.drawable.message_avatar_controller;
			break;
		case 3:
			typeIconId = R.drawable.message_type_system;
			avatarIconId = R.drawable.message_avatar_system;
			break;
		// Any other type keeps the passenger avatar, and uses the passenger avatar as its type
		// icon too.
		default:
			typeIconId = R.drawable.message_avatar_passenger;
			break;
		}
		
		ImageView typeView = ((ImageView) v.findViewById(R.id.type));
		typeView.setImageResource(typeIconId);
		
		ImageView avatarView = ((ImageView) v.findViewById(R.id.avatar));
		avatarView.setImageResource(avatarIconId);

		// Tagged on every bind because a recycled row moves to another position.
		v.setTag(R.id.tag_key_position, position);
		v.setOnClickListener(this);

		return v;
	}

	@Override
	public void onClick(View v) {
		// Uses the position stored at bind time. The owner's target fragment must implement
		// MenuActionListener, or the cast throws.
		Integer position = (Integer) v.getTag(R.id.tag_key_position);
		final MessageData message = items.get(position);
		((MenuActionListener) owner.getTargetFragment()).openMessageThread(message.getContextId());
	}
}
