/*
 * Asks ConnectivityManager for the active network and returns true only when one exists and
 * reports itself connected.
 */
package com.dorbelio.estacionesdeservicio.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a connected network.
 */
public class ConnectionDetector {

    public static boolean connectionAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, so the result is false.
        return networkInfo != null && networkInfo.isConnected();
    }
}
