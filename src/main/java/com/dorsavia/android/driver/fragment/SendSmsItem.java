package com.dorsavia.android.driver.fragment;

/**
 * One row of the SMS picker: its label and the action handed to the sender (the index of a
 * predefined message, or -1 for a message typed by the driver).
 */
class SendSmsItem {

	private final String label;
	private final int action;

	SendSmsItem(String label, int action) {
		this.label = label;
		this.action = action;
	}

	String getLabel() {
		return label;
	}

	int getAction() {
		return action;
	}
}
