// Stand-in for Google Play services maps Polyline: a line kept in the map's memory, not drawn.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final List<Polyline> owner;
    final List<LatLng> points;
    final float width;
    final int color;

    public Polyline(List<Polyline> owner, PolylineOptions options) {
        this.owner = owner;
        points = new ArrayList<LatLng>(options.points);
        width = options.width;
        color = options.color;
    }

    public void remove() {
        owner.remove(this);
    }
}
