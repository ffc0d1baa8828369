package com.androidmapsextensions;

/**
 * Stand-in (see com.google.android.gms.maps.SupportMapFragment) that hands on the extended map.
 */
public class SupportMapFragment extends com.google.android.gms.maps.SupportMapFragment {

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    protected com.google.android.gms.maps.GoogleMap createMap() {
        return new GoogleMap();
    }

    public void getExtendedMapAsync(final OnMapReadyCallback callback) {
        whenViewExists(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady((GoogleMap) map());
            }
        });
    }
}
