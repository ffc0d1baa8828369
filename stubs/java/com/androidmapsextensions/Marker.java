package com.androidmapsextensions;

import java.util.List;

/**
 * Stand-in (see GoogleMap): a marker, or a cluster of the markers it holds.
 */
public class Marker extends com.google.android.gms.maps.model.Marker {

    private final List<Marker> clustered;

    Marker(MarkerOptions options, List<Marker> clustered) {
        super(options);
        this.clustered = clustered;
    }

    public boolean isCluster() {
        return clustered != null;
    }
}
