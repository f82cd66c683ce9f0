/*
 * Stand-in for the ads SDK's AdListener: a() loaded, onAdFailedToLoad(int) failed; never called,
 * since no ad is ever served.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void a() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
