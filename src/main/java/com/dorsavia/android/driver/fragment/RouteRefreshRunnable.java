package com.dorsavia.android.driver.fragment;

/**
 * Redraws the map overlays once a second for as long as the fragment's refreshPending is set.
 */
class RouteRefreshRunnable implements Runnable {

    final MainMapFragment fragment;

    RouteRefreshRunnable(MainMapFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (fragment.refreshPending) {
            fragment.redrawMapOverlays();
            fragment.handler.postDelayed(this, 1000);
        }
    }
}
