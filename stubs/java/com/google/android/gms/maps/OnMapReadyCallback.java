package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps (see com.google.android.gms.maps.GoogleMap).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
