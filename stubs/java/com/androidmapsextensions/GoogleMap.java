package com.androidmapsextensions;

import android.location.Location;

import com.google.android.gms.maps.LocationSource;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for android-maps-extensions' map (see com.google.android.gms.maps.GoogleMap): adds the
 * listeners the app sets, the location source and clustering. Markers that fall in one cell of a
 * grid whose size follows the zoom, at least minMarkersCount of them, show as one cluster marker
 * whose icon comes from the settings' ClusterOptionsProvider.
 */
public class GoogleMap extends com.google.android.gms.maps.GoogleMap {

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMyLocationChangeListener {
        void onMyLocationChange(Location location);
    }

    private OnMapClickListener mapClickListener;
    private OnMapLongClickListener mapLongClickListener;
    private OnMarkerClickListener markerClickListener;
    private OnMyLocationChangeListener myLocationChangeListener;
    private LocationSource locationSource;
    private boolean myLocationEnabled;
    private ClusteringSettings clustering;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, null);
        markers.add(marker);
        changed();
        return marker;
    }

    public void setClustering(ClusteringSettings clusteringSettings) {
        clustering = clusteringSettings;
        changed();
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setOnMapLongClickListener(OnMapLongClickListener listener) {
        mapLongClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
        myLocationChangeListener = listener;
    }

    public void setLocationSource(LocationSource source) {
        locationSource = source;
    }

    /** Turning it on activates the location source; each fix it hands on reaches the listener. */
    public void setMyLocationEnabled(boolean enabled) {
        if (locationSource != null && enabled != myLocationEnabled) {
            if (enabled) {
                locationSource.activate(new LocationSource.OnLocationChangedListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        if (myLocationChangeListener != null) {
                            myLocationChangeListener.onMyLocationChange(location);
                        }
                    }
                });
            } else {
                locationSource.deactivate();
            }
        }
        myLocationEnabled = enabled;
    }

    @Override
    protected List<com.google.android.gms.maps.model.Marker> shownMarkers() {
        if (clustering == null) {
            return markers;
        }
        // Cell size in degrees: clusterSize screen pixels at this zoom (256 pixels span the world
        // at zoom 0).
        double cell = clustering.clusterSize * 360 / (256 * Math.pow(2, getCameraPosition().zoom));
        Map<String, List<Marker>> cells = new LinkedHashMap<>();
        for (com.google.android.gms.maps.model.Marker marker : markers) {
            LatLng p = marker.getPosition();
            String key = Math.floor(p.latitude / cell) + ":" + Math.floor(p.longitude / cell);
            if (!cells.containsKey(key)) {
                cells.put(key, new ArrayList<Marker>());
            }
            cells.get(key).add((Marker) marker);
        }
        List<com.google.android.gms.maps.model.Marker> shown = new ArrayList<>();
        for (List<Marker> group : cells.values()) {
            if (group.size() < clustering.minMarkersCount) {
                shown.addAll(group);
                continue;
            }
            double latitude = 0, longitude = 0;
            for (Marker marker : group) {
                latitude += marker.getPosition().latitude / group.size();
                longitude += marker.getPosition().longitude / group.size();
            }
            ClusterOptions options = clustering.provider.getClusterOptions(group);
            MarkerOptions clusterOptions = new MarkerOptions();
            clusterOptions.position(new LatLng(latitude, longitude));
            // Only the icon is taken from the ClusterOptions, and the anchor is dropped.
            clusterOptions.icon(options.getIcon());
            shown.add(new Marker(clusterOptions, group));
        }
        return shown;
    }

    @Override
    protected void markerClicked(com.google.android.gms.maps.model.Marker marker) {
        if (markerClickListener != null) {
            // The listener's return value is ignored and nothing else happens. On Google Maps, a
            // false return lets the default action move the camera to the marker and open its info
            // window.
            markerClickListener.onMarkerClick((Marker) marker);
        }
    }

    @Override
    protected void mapClicked(boolean longPress) {
        // Both kinds of click report the camera target, unlike Google Maps, which reports the
        // point that was touched.
        LatLng target = getCameraPosition().target;
        if (longPress && mapLongClickListener != null) {
            mapLongClickListener.onMapLongClick(target);
        } else if (!longPress && mapClickListener != null) {
            mapClickListener.onMapClick(target);
        }
    }
}
