/*
 * Shows one message thread, chosen by the context id in the fragment arguments, and lets the
 * driver reply through the editor activity. setupViews loads the thread, remembers the reply
 * target and takes the thread type from the first message; the add button is wired only for type
 * 1. openReply, reached from that button or from a tapped row, starts the editor with request code
 * 2. onActivityResult turns the returned body into a new MessageData, locks the UI and runs
 * MessageSendTask with it.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.EditorActivity;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.MessageData;
import com.dorsavia.android.driver.state.DriverStateManager;
import com.cylavik.toast.FormatUtils;

import java.util.ArrayList;

public final class MessageThreadDetailsFragment extends BaseFragment implements View.OnClickListener {
	protected String contextId;
	protected MessageData replyTarget;
	protected MessageThreadDetailsAdapter adapter;
	protected int threadType = 0;
	protected ListView listView;

	@Override
	protected int getLayoutResId() {
		return R.layout.message_thread_details_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			contextId = args.getString("context");
			if (contextId == null) {
				// A missing context id is replaced by a random generated one. When there are no
				// arguments at all, contextId stays null.
				contextId = "GeneratedContext" + String.valueOf(Math.random());
			}
		}
	}

	@Override
	public void setupViews(View v) {
		ArrayList<MessageData> messages = MessageData.findThread(
				DriverStateManager.getInstance(app).getDriverId(), contextId);
		// the last message not sent by the driver becomes the reply target
		for (int i = 0; i < messages.size(); i++) {
			MessageData msg = messages.get(i);
			if (!msg.getFromLogin().equals(DriverStateManager.getInstance(app).getProfile().getUsername())) {
				replyTarget = msg;
			}
		}
		
		listView = (ListView) v.findViewById(R.id.list);
		adapter = new MessageThreadDetailsAdapter(this, parentActivity, 0, messages);
		listView.setAdapter(adapter);

		// The type comes from the first message; an empty thread keeps 0 and so hides the add
		// button.
		threadType = 0;
		if (messages.size() > 0) {
			threadType = messages.get(0).getType();
		}

		View addButton = v.findViewById(R.id.button_newmessage);
		if (threadType == 1) {
			addButton.setOnClickListener(this);
			addButton.setVisibility(View.VISIBLE);
		} else {
			addButton.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.button_newmessage:
			openReply(replyTarget);
			break;
		}
	}

	protected void openReply(MessageData message) {
		Intent intent = new Intent();
		// Carries the same value as the request code passed to startActivityForResult below and
		// handled in onActivityResult.
		intent.putExtra("request_code", 2);
		if (message != null) {
			// Prefills the editor with the sender's name, e.g. "@Ops: " for a sender named Ops. A
			// null target opens the editor blank.
			intent.putExtra("body", "@" + message.getFromName() + ": ");
		}
		intent.setComponent(
				new ComponentName(
						getActivity().getPackageName(), 
						EditorActivity.class.getName()));
		
		// Started from the fragment, so the result comes back to this fragment's onActivityResult.
		startActivityForResult(intent, 2);
		parentActivity.overridePendingTransition(R.anim.activity_slide_in_up, R.anim.fade_out);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 2:
			if (resultCode == Activity.RESULT_OK) {
				// The reply is built locally from the driver's profile and marked read, since the
				// driver wrote it. setupViews sets replyTarget only when the thread holds a
				// message from someone else; without one the reply answers no message.
				String body = data.getStringExtra("body");
				MessageData message = new MessageData();
				message.setType(threadType);
				message.setFromName(DriverStateManager.getInstance(app).getProfile().getName());
				message.setFromLogin(DriverStateManager.getInstance(app).getProfile().getUsername());
				message.setOwnerLogin(DriverStateManager.getInstance(app).getProfile().getUsername());
				message.setBody(body);
				message.initialize();
				message.setRead(true);
				message.setContextId(contextId);
				// Copies the target's own replyTo value, not an id of the target; it is null when
				// there is no target.
				message.setReplyTo(replyTarget != null ? replyTarget.getReplyTo() : null);
				// createdAt is the current time in epoch milliseconds as a string, and the display
				// date is derived from it.
				message.setCreatedAt(String.valueOf(System.currentTimeMillis()));
				message.setDate(message.getCreatedAtDate());
				// The UI is locked before the send task is started.
				lockUiDefault();
				FormatUtils.execute(new MessageSendTask(this, replyTarget, message));

			}
			break;
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}
}
