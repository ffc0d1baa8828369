package com.google.android.gms.maps.model;

/**
 * Stand-in for Google Maps (see com.google.android.gms.maps.GoogleMap): a marker that the map shows.
 */
public class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.position;
    }

    public String getTitle() {
        return options.title;
    }

    public BitmapDescriptor getIcon() {
        return options.icon;
    }
}
