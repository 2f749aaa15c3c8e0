/*
 * Loads all of the current driver's messages and reduces them to the newest message for each
 * context id. Those thread heads are shown in a list, or the empty container is shown when there
 * are none.
 */
package com.dorsavia.android.driver.fragment;

import android.view.View;
import android.widget.ListView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.state.DriverStateManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class MessageThreadListFragment extends BaseFragment {
	protected MessageThreadListAdapter adapter;

	@Override
	protected int getLayoutResId() {
		return R.layout.message_thread_list_fragment;
	}

	@Override
	protected void setupViews(View v) {
		ArrayList<MessageData> messages = MessageData.findAll(
				DriverStateManager.getInstance(app).getDriverId());

		// keep only the newest message of each thread
		HashMap<String, MessageData> threadMap = new HashMap<String, MessageData>();
		for (MessageData message : messages) {
			MessageData currentHead = threadMap.get(message.getContextId());

			if (currentHead == null ) {
				threadMap.put(message.getContextId(), message);
			} else {
				// Only a strictly later date replaces the head, so when two messages share a date
				// the one seen first stays.
				if (currentHead.getDate().before(message.getDate())) {
					threadMap.put(message.getContextId(), message);
				}
			}
		}

		ArrayList<MessageData> threadHeads = new ArrayList<MessageData>();
		// HashMap iteration follows no set order, so the threads are listed in hash order, not by
		// date; the adapter doesn't sort them either.
		Iterator<Map.Entry<String, MessageData>> it = threadMap.entrySet().iterator();
		while (it.hasNext()) {
			threadHeads.add(it.next().getValue());
			// Removing through the iterator is allowed while iterating; it only empties this local
			// map.
			it.remove();
		}

		// The adapter starts on its own empty list and is filled with addAll, so threadHeads is
		// not the backing list.
		adapter = new MessageThreadListAdapter(this, parentActivity, new ArrayList<MessageData>());
		adapter.clear();
		adapter.addAll(threadHeads);
		adapter.notifyDataSetChanged();

		ListView listView = (ListView) v.findViewById(R.id.list);
		listView.setAdapter(adapter);
		View listEmptyContainer = v.findViewById(R.id.list_empty_container);
		if (threadHeads.size() > 0) {
			listView.setVisibility(View.VISIBLE);
			listEmptyContainer.setVisibility(View.GONE);
		} else {
			listView.setVisibility(View.GONE);
			listEmptyContainer.setVisibility(View.VISIBLE);
		}
	}
}
