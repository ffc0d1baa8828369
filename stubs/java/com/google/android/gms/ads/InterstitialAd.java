package com.google.android.gms.ads;

import android.content.Context;

/**
 * Stand-in for an interstitial ad (see MobileAds): it never loads, so isLoaded() is false and the
 * app goes on without showing one.
 */
public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
    }
}
