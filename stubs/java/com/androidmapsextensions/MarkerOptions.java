package com.androidmapsextensions;

/**
 * Stand-in (see GoogleMap): the same options as Google Maps' own.
 */
public class MarkerOptions extends com.google.android.gms.maps.model.MarkerOptions {
}
