/*
 * Shows the details of the push message passed as the parcelable "message" argument, and lets the
 * user copy them to the clipboard or mail them through a chooser. buildDetailsText joins the
 * fields shown on screen into one plain-text block, which both actions use. The argument must be
 * present, since onCreate and setupViews use it without null checks.
 */
package com.dorsavia.android.driver.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.TextView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.core.BaseFragment;
import com.dorsavia.android.driver.model.PushMessageData;
import com.dorsavia.android.driver.settings.AppSettings;
import com.cylavik.toast.FormatUtils;
import com.cylavik.toast.ToastTools;

import java.util.Date;

public final class PushLogDetailsFragment extends BaseFragment implements View.OnClickListener {
	protected PushMessageData message;

	@Override
	protected int getLayoutResId() {
		return R.layout.push_log_details_fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		message = getArguments().getParcelable("message");
	}

	@Override
	protected void setupViews(View v) {
		((TextView) v.findViewById(R.id.status)).setText(message.getStatus());
		((TextView) v.findViewById(R.id.channel)).setText(message.getChannel());
		((TextView) v.findViewById(R.id.date)).setText(formatTimestamp(Long.valueOf(message.getDate().getTime())));
		((TextView) v.findViewById(R.id.payload)).setText(message.getPayload().toString());

		// Type and subtype are joined with " / ", e.g. "A" and "B" give "A / B". A null subtype
		// shows the type alone.
		String text = message.getType();
		if (message.getSubType() != null) {
			text += " / " + message.getSubType(); 
		}

		((TextView) v.findViewById(R.id.type)).setText(text);

		int[] ids = new int[] {
				R.id.button_copy,
				R.id.button_mail
		};
		for (int i : ids) {
			v.findViewById(i).setOnClickListener(this);
		}
	}

	/**
	 * Starts with a "Created at" line for the moment of copying, then a blank line. Next come the
	 * message time, the type line, the channel, the status, another blank line, and finally the
	 * payload's toString.
	 */
	protected String buildDetailsText() {
		String text = "";
		text += "Created at " + formatTimestamp(Long.valueOf(new Date().getTime())) + "\n";
		text += "\n";
		text += formatTimestamp(Long.valueOf(message.getDate().getTime())) + "\n";
		text += message.getType();
		if (message.getSubType() != null) {
			text += " / " + message.getSubType();
		}
		text += "\n";
		text += message.getChannel() + "\n";
		text += message.getStatus() + "\n";
		text += "\n";
		text += message.getPayload().toString();
		return text;
	}

	/**
	 * Same format as in the event log: a difference under 60,000 ms prints whole seconds, e.g.
	 * 59,999 ms gives "59s". Anything longer prints the relative text without its first character,
	 * and " ago)" is appended either way.
	 */
	protected String formatTimestamp(Long value) {
		String str = FormatUtils.formatDate(value, "yyyy-MM-dd HH:mm:ss");
		str += " (";
		Long diff = Math.abs(value.longValue() - System.currentTimeMillis());
		// under a minute show plain seconds, otherwise the relative time text
		if (diff < 60000) {
			str += diff.longValue() / 1000;
			str += "s";
		} else {
			String rel = FormatUtils.formatRelative(value);
			str += rel.substring(1);
		}
		str += " ago)";

		return str;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_copy:
			// The android.text ClipboardManager; setText replaces the clipboard contents with this
			// plain text.
			ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
			clipboard.setText(buildDetailsText());
			ToastTools.showOk(R.string.debug_data_copied_to_clipboard);
			break;
		case R.id.button_mail:
			// The support address comes from the app settings and is passed as the array
			// EXTRA_EMAIL expects.
			String[] recipient = { AppSettings.getSupportEmail() };
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.debug_mail_subject));
			emailIntent.putExtra(Intent.EXTRA_TEXT, buildDetailsText());
			emailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			try {
				// Any exception from starting the chooser is caught and shown as an error toast.
				startActivity(Intent.createChooser(
						emailIntent, getString(R.string.appinfo_mail_chooser_title)));
			} catch (Exception ex) {
				ToastTools.showError(R.string.appinfo_mail_failed_to_launch_mail_app);
			}
			break;
		}
	}
}
