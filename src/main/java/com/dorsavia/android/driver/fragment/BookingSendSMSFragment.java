/*
 * Shows one item per predefined message, indexed from 0 upward, plus a custom entry with index -1,
 * through BookingSendSmsAdapter. Cancel tells the host and closes its activity, and a successful
 * result for request code 1 delivers the custom text to the host.
 */
package com.dorsavia.android.driver.fragment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.fabe.android.driver.R;
import com.dorsavia.android.driver.callback.SmsMessageListener;
import com.dorsavia.android.driver.core.BaseFragment;

import java.util.ArrayList;

/**
 * Lists the predefined SMS texts and a custom-message entry; the choice goes to the host, which
 * must implement SmsMessageListener.
 */
public final class BookingSendSMSFragment extends BaseFragment implements View.OnClickListener {

	protected SmsMessageListener listener;
	SmsSender sender = new SmsSender(this);

	@Override
	protected int getLayoutResId() {
		return R.layout.booking_send_sms_fragment;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException when the host activity does not implement
		// SmsMessageListener.
		listener = (SmsMessageListener) activity;
	}

	@Override
	protected void setupViews(View view) {
		ArrayList items = new ArrayList();
		String[] messages = getResources().getStringArray(R.array.booking_send_sms_messages);
		for (int i = 0; i < messages.length; i++) {
			items.add(new SendSmsItem(messages[i], i));
		}
		// -1 marks the custom entry because it lies outside the 0..n-1 range of the predefined
		// texts.
		items.add(new SendSmsItem(getString(R.string.booking_send_sms_custom_message), -1));
		((ListView) view.findViewById(R.id.list)).setAdapter(new BookingSendSmsAdapter(this, getActivity(), 0, items));
		view.findViewById(R.id.button_cancel).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The listener is told before the activity finishes.
		listener.onSelectionCancelled();
		parentActivity.finish();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An empty or cancelled custom text leaves the picker open.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			// The typed text comes back in the "body" extra, so data must be non-null on RESULT_OK
			// for request code 1.
			listener.onCustomMessageEntered(data.getStringExtra("body"));
		} else {
			// Any other request code or result goes to the base handling.
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
