package com.google.android.gms.maps;

/**
 * Stand-in for Google Maps (see com.google.android.gms.maps.GoogleMap): the map's controls and gestures, kept as set.
 */
public class UiSettings {
    boolean myLocationButtonEnabled = true;
    boolean zoomControlsEnabled = true;
    boolean scrollGesturesEnabled = true;

    public void setMyLocationButtonEnabled(boolean enabled) {
        myLocationButtonEnabled = enabled;
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControlsEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }
}
