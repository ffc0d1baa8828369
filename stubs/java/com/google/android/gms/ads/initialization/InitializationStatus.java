package com.google.android.gms.ads.initialization;

/**
 * Stand-in (see MobileAds): the status handed to the listener once initialization completes.
 */
public class InitializationStatus {
}
