/*
 * Operations a host calls on the main map: holding the booking shown, camera following, and
 * drawing routes or zooming, some with an instant flag.
 */
package com.dorsavia.android.driver.ui;

import com.dorsavia.android.driver.model.BookingData;

/**
 * The main map, as its host sees it.
 */
public interface MapFragment {

    BookingData getBooking();

    void setBooking(BookingData booking);

    void setBookingWithState(BookingData booking, int state);

    void enableFollow();

    void disableFollow();

    void showPickupRoute(Boolean instant);

    void showDropoffRoute(Boolean instant);

    void zoomToAllMarkers(Boolean instant);

    void showRouteToPickup();
}
