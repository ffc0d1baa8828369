package com.androidmapsextensions;

/**
 * Stand-in (see GoogleMap): clustering on, with a grid of clusterSize screen pixels.
 */
public class ClusteringSettings {
    ClusterOptionsProvider provider;
    int minMarkersCount = 2;
    double clusterSize = 180;
    boolean addMarkersDynamically;

    public ClusteringSettings clusterOptionsProvider(ClusterOptionsProvider clusterOptionsProvider) {
        provider = clusterOptionsProvider;
        return this;
    }

    /**
     * This setting is stored but ignored here. In android-maps-extensions, it adds only the
     * markers that are in view.
     */
    public ClusteringSettings addMarkersDynamically(boolean dynamically) {
        addMarkersDynamically = dynamically;
        return this;
    }

    public ClusteringSettings minMarkersCount(int count) {
        minMarkersCount = count;
        return this;
    }
}
