package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Maps. The real map is a renderer inside Google Play services, which these
 * machines lack. This one keeps the camera, the UI settings and the markers that the app adds,
 * and SupportMapFragment lists the shown markers as small views; no map is drawn.
 */
public class GoogleMap {

    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2);
    private final UiSettings uiSettings = new UiSettings();
    protected final List<Marker> markers = new ArrayList<>();
    /** Set by SupportMapFragment: redraws its view after each change. */
    Runnable onChange;

    public void moveCamera(CameraUpdate update) {
        cameraPosition = update.position;
        changed();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        changed();
        return marker;
    }

    public void clear() {
        markers.clear();
        changed();
    }

    protected void changed() {
        if (onChange != null) {
            onChange.run();
        }
    }

    /** The markers as the view shows them. */
    protected List<Marker> shownMarkers() {
        return markers;
    }

    /** A tap on a marker's view. */
    protected void markerClicked(Marker marker) {
    }

    /** A tap, or a long press, on the map's own area. */
    protected void mapClicked(boolean longPress) {
    }
}
