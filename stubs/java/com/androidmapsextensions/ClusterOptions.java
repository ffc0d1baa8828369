package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

/**
 * Stand-in (see GoogleMap): how a cluster marker looks.
 */
public class ClusterOptions {
    BitmapDescriptor icon;
    float anchorU, anchorV;

    /**
     * The anchor is stored but never read by this stub's GoogleMap. In android-maps-extensions, it
     * places the cluster marker.
     */
    public ClusterOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
