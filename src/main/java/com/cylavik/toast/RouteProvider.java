package com.cylavik.toast;

import java.util.List;

import com.google.android.gms.maps.model.LatLng;

/** Holds the points of a road route, in order from its start to its end. */
public final class RouteProvider {

    private final List<LatLng> routePoints;

    public RouteProvider(List<LatLng> routePoints) {
        this.routePoints = routePoints;
    }

    public List<LatLng> getRoutePoints() {
        return routePoints;
    }
}
