/*
 * Tests how BookingData reads server JSON when optional keys are missing, null or nested under
 * param. The first test checks the defaults used when data is absent. The second checks that param
 * sets the booking mode and timeout.
 */
package com.dorsavia.android.driver.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dorsavia.android.driver.AppTestBase;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

public class BookingDataJsonTest extends AppTestBase {

    @Test
    public void bookingWithoutOptionalKeysParses() throws Exception {
        BookingData b = new BookingData(new JSONObject(
                "{\"pk\":\"b-9\",\"status\":\"dispatched\",\"customer_phone\":null,\"pickup_time\":\"2030-01-15T09:30:00Z\"}"));
        // The UTC pickup time 2030-01-15T09:30:00Z is 1894699800000 ms after the epoch.
        assertEquals(1894699800000L, b.getPickupDate().getTime());
        // This JSON gives its status under the key status, with the value dispatched, and that
        // yields phase 10.
        assertEquals(10, b.getBookingPhase());
        assertNotNull(b.getPickupLocation());
        assertNull(b.getDropoffLocation());
        assertTrue(b.getWayPoints().isEmpty());
        assertFalse(b.hasCustomerPhone());
        assertFalse(b.hasDistance() || b.hasDuration());
        // With no price in the JSON, formatPrice returns three dashes instead of a number.
        assertEquals("---", b.formatPrice(Locale.US));
        assertEquals(PAYMENT_METHOD.OTHER, b.getPaymentMethod());
        // The timeout defaults to 20 s when param is absent.
        assertEquals(20, b.getTimeoutSeconds());
    }

    @Test
    public void offerModeAndTimeoutComeFromParam() throws Exception {
        BookingData b = new BookingData(new JSONObject(
                "{\"pk\":\"b-9\",\"pickup_time\":\"2030-01-15T09:30:00Z\",\"param\":{\"mode\":\"timeout-accept\",\"timeout\":45}}"));
        // The param mode timeout-accept maps to booking mode 0, and the timeout of 45 replaces the
        // default of 20.
        assertEquals(0, b.getBookingMode());
        assertEquals(45, b.getTimeoutSeconds());
    }
}
