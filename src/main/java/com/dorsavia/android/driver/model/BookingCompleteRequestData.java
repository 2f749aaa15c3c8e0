package com.dorsavia.android.driver.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The office's request to complete a booking (push "completed-booking"): the booking's JSON.
 */
public class BookingCompleteRequestData {

    private final String bookingPk;
    private long driverId = -1;

    public BookingCompleteRequestData(String json) throws JSONException {
        bookingPk = new JSONObject(json).getString("pk");
    }

    public String getBookingPk() {
        return bookingPk;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }
}
