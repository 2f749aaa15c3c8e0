package com.dorsavia.android.driver.fragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

/**
 * Hands the ready map to the fragment: sets its map, turns on the my-location layer, registers
 * the fragment for location and camera changes and draws the current overlays.
 */
class MapReadyCallback implements OnMapReadyCallback {

    final MainMapFragment fragment;

    MapReadyCallback(MainMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        fragment.map = googleMap;
        googleMap.setMyLocationEnabled(true);
        googleMap.setOnMyLocationChangeListener(fragment);
        googleMap.setOnCameraChangeListener(fragment);
        fragment.redrawMapOverlays();
    }
}
