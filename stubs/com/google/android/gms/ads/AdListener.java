/*
 * Stand-in for the ads SDK's AdListener: onAdLoaded() loaded, onAdFailedToLoad(int) failed;
 * never called, since no ad is ever served.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
