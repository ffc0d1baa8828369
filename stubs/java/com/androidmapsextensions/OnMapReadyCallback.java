package com.androidmapsextensions;

/**
 * Stand-in (see GoogleMap).
 */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
