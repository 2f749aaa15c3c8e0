package com.dorsavia.android.driver.fragment.base;

/**
 * One selectable reason: the id returned as "reason_id" and the text shown and returned as
 * "reason_message".
 */
public class ReasonItem {

	private final int id;
	private final String message;

	public ReasonItem(BookingReasonSelectFragment fragment, int id, String message) {
		this.id = id;
		this.message = message;
	}

	public int getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}
}
