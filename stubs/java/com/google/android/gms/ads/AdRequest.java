package com.google.android.gms.ads;

/**
 * Stand-in (see MobileAds): a request that nothing answers.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
