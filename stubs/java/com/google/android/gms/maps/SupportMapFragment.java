// Stand-in for Google Play services maps SupportMapFragment (on the support-v4 Fragment): shows an empty view.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map = new GoogleMap(inflater.getContext());
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        if (map != null) {
            map.setMyLocationEnabled(false);
            map = null;
        }
        super.onDestroyView();
    }

    public GoogleMap getMap() {
        return map;
    }

    /**
     * Silently drops the callback if no view exists when the post runs, unlike Maps, which calls
     * it once the map is ready.
     */
    public void getMapAsync(final OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (map != null) {
                    callback.onMapReady(map);
                }
            }
        });
    }
}
