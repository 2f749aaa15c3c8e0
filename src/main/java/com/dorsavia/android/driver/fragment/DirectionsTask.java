/*
 * Builds a road route between two points on a background thread and stores it on the map fragment.
 * loadRoute joins the waypoints into one request string, sends it with the driver's access token
 * and turns the reply's "points" array into LatLng values. It returns null on a status other than
 * 1 or on any exception. onPostExecute runs on the main thread. It stores a non-null route under
 * the fragment's routeLock, then clears routeRequestPending and redraws the overlays.
 */
package com.dorsavia.android.driver.fragment;

import android.os.AsyncTask;

import com.google.android.gms.maps.model.LatLng;
import com.dorsavia.android.driver.api.ApiResponse;
import com.dorsavia.android.driver.api.DriverApiHelper;
import com.dorsavia.android.driver.core.WebnetApplication;
import com.dorsavia.android.driver.state.DriverStateManager;
import logging.AppLog;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fetches the road route from the driver's position to the pickup and hands it to the map as the
 * route to pickup. The fragment's pending flag is cleared in any case, so later samples may ask
 * again.
 */
class DirectionsTask extends AsyncTask<Void, Void, List<LatLng>> {

    /**
     * The fragment whose route fields, pending flag and overlays this task updates when it
     * finishes.
     */
    final MainMapFragment fragment;
    private final LatLng from;
    private final LatLng to;

    DirectionsTask(MainMapFragment fragment, LatLng from, LatLng to) {
        this.fragment = fragment;
        this.from = from;
        this.to = to;
    }

    /**
     * Asks the server for the road route through the given points; null on failure.
     */
    static List<LatLng> loadRoute(List<LatLng> waypoints) {
        // Two points (52.1, 4.3) and (52.2, 4.4) give "52.1,4.3|52.2,4.4"; the pipe goes only
        // between points, so an empty list sends an empty string.
        StringBuilder param = new StringBuilder();
        for (LatLng point : waypoints) {
            if (param.length() > 0) {
                param.append('|');
            }
            param.append(point.latitude).append(',').append(point.longitude);
        }
        try {
            WebnetApplication app = WebnetApplication.getInstance();
            ApiResponse response = DriverApiHelper.getInstance(app).getRoute(
                    DriverStateManager.getInstance(app).getAccessToken(), param.toString());
            // Any status other than 1 counts as failure and yields null, so callers must treat
            // null as no route.
            if (response.getStatus() != 1) {
                AppLog.warn("[DIRECTIONS] route request failed: " + response.getMessage());
                return null;
            }
            // Each entry needs numeric "lat" and "lng"; a missing key or null data throws into the
            // catch below, so the result is null, never a partial route.
            JSONArray points = response.getData().getJSONArray("points");
            List<LatLng> route = new ArrayList<LatLng>();
            for (int i = 0; i < points.length(); i++) {
                JSONObject point = points.getJSONObject(i);
                route.add(new LatLng(point.getDouble("lat"), point.getDouble("lng")));
            }
            return route;
        } catch (Exception e) {
            AppLog.debug("[DIRECTIONS] route request failed", e);
            return null;
        }
    }

    @Override
    protected List<LatLng> doInBackground(Void... params) {
        // from and to are the only waypoints, so the route has no stops in between.
        return loadRoute(Arrays.asList(from, to));
    }

    @Override
    protected void onPostExecute(List<LatLng> route) {
        // A failed request leaves the previously stored route in place rather than clearing it.
        if (route != null) {
            // The new list is assigned while holding the fragment's routeLock, so readers under
            // the same lock see either the old or the new list.
            synchronized (fragment.routeLock) {
                fragment.routeToPickupPoints = route;
            }
        }
        fragment.routeRequestPending.set(false);
        // Redraws on failure too, so the map shows whatever route is currently stored.
        fragment.redrawMapOverlays();
    }
}
