package com.google.android.gms.maps;

import android.location.Location;

/**
 * Stand-in for Google Maps (see com.google.android.gms.maps.GoogleMap): what hands fixes to the map's my-location layer.
 */
public interface LocationSource {

    interface OnLocationChangedListener {
        void onLocationChanged(Location location);
    }

    void activate(OnLocationChangedListener listener);

    void deactivate();
}
