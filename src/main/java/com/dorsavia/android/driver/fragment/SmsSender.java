package com.dorsavia.android.driver.fragment;

import android.content.Intent;

import com.dorsavia.android.driver.EditorActivity;

/**
 * Acts on a chosen SMS row: a predefined message goes straight to the host, a custom one is
 * typed in the editor first (request code 1).
 */
class SmsSender {

	final BookingSendSMSFragment fragment;

	SmsSender(BookingSendSMSFragment fragment) {
		this.fragment = fragment;
	}

	void send(int action) {
		if (action >= 0) {
			fragment.listener.onPredefinedMessageSelected(action);
		} else {
			fragment.startActivityForResult(new Intent(fragment.getActivity(), EditorActivity.class), 1);
		}
	}
}
