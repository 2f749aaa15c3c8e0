package com.dorsavia.android.driver.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The office's request to cancel a booking (push "cancelled-booking"): the booking's JSON.
 */
public class BookingCancelRequestData {

    private final String bookingPk;
    private long driverId = -1;

    public BookingCancelRequestData(String json) throws JSONException {
        bookingPk = new JSONObject(json).getString("pk");
    }

    public String getBookingPk() {
        return bookingPk;
    }

    public void setDriverId(long driverId) {
        this.driverId = driverId;
    }
}
