/*
 * Stand-in for the ads SDK's interstitial ad: nothing loads, nothing shows.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }
}
