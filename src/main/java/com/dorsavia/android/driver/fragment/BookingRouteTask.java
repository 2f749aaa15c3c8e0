package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.driver.model.BookingData;
import com.dorsavia.android.driver.model.LocationData;
import com.cylavik.toast.RouteProvider;

import java.util.ArrayList;
import java.util.List;

/**
 * Fetches the road route of a booking (pickup, via points, dropoff) and gives it to the map as its
 * route provider, unless the map shows another booking by then.
 */
class BookingRouteTask extends AsyncTask<Void, Void, List<LatLng>> {

    final MainMapFragment fragment;
    private final BookingData booking;

    BookingRouteTask(MainMapFragment fragment, BookingData booking) {
        this.fragment = fragment;
        this.booking = booking;
    }

    @Override
    protected List<LatLng> doInBackground(Void... params) {
        List<LatLng> waypoints = new ArrayList<LatLng>();
        waypoints.add(booking.getPickupLocation().getLatLng());
        for (Object wp : booking.getWayPoints()) {
            waypoints.add(((LocationData) wp).getLatLng());
        }
        waypoints.add(booking.getDropoffLocation().getLatLng());
        return DirectionsTask.loadRoute(waypoints);
    }

    @Override
    protected void onPostExecute(List<LatLng> route) {
        if (route != null && fragment.booking != null && booking.getPk().equals(fragment.booking.getPk())) {
            fragment.routeProvider = new RouteProvider(route);
            fragment.redrawMapOverlays();
        }
    }
}
