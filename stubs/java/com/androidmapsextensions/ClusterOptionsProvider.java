package com.androidmapsextensions;

import java.util.List;

/**
 * Stand-in (see GoogleMap): gives the look of each cluster from its markers.
 */
public interface ClusterOptionsProvider {
    ClusterOptions getClusterOptions(List<Marker> markers);
}
