package com.dorsavia.android.driver.api;

import static org.junit.Assert.assertEquals;

import com.dorsavia.android.driver.AppTestBase;

import org.json.JSONObject;
import org.junit.Test;

public class DriverApiHelperTest extends AppTestBase {

    @Test
    public void signInFetchAndAccept() throws Exception {
        DriverApiHelper api = DriverApiHelper.getInstance(app);
        ApiResponse bad = api.authorize("driver1", "wrong");
        assertEquals(-1, bad.getStatus());
        assertEquals(401, bad.getHttpCode());
        String code = api.authorize("driver1", "secret1").getData().getString("auth_code");
        assertEquals(401, api.exchangeAuthCode("no-such-code").getHttpCode());
        String token = api.exchangeAuthCode(code).getData().getString("access_token");
        assertEquals(401, api.getDriver("wrong-token").getHttpCode());

        assertEquals("d-100", api.getDriver(token).getData().getJSONObject("driver").getString("pk"));
        assertEquals(2, api.getVehicle(token).getData().getJSONArray("vehicles").length());
        JSONObject office = api.getJoinedOffices(token).getData().getJSONArray("offices").getJSONObject(0);
        assertEquals("o-1", office.getString("pk"));
        assertEquals(1, api.getJoinedOffices(token).getData().getJSONArray("offices").length());

        assertEquals(1, api.acceptBooking(token, "b-1001", "user-accept", 12).getStatus());
        JSONObject booking = server.getState().getJSONArray("bookings").getJSONObject(0);
        assertEquals("confirmed", booking.getString("current_status"));
        assertEquals(12, booking.getJSONObject("offer_answer").getInt("time_remaining"));
        // a booking that is no longer offered can't be accepted again
        assertEquals(409, api.acceptBooking(token, "b-1001", "user-accept", 5).getHttpCode());

        server.expireTokens();
        ApiResponse expired = api.getDriver(token);
        assertEquals(401, expired.getHttpCode());
        assertEquals(false, expired.isSuccess());
    }
}
