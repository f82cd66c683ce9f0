/*
 * Stand-in for the ads SDK's interstitial ad: keeps its listener and the request it was asked to
 * load; nothing loads, nothing shows, and the listener is never called.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private AdRequest request;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        this.request = request;
    }

    /**
     * Empty here; the SDK shows the loaded ad.
     */
    public void show() {
    }
}
