/*
 * Stand-in for the ads SDK's AdSize: only the smart banner size the callers use.
 */
package com.google.android.gms.ads;

public class AdSize {

    /** Smart banner. */
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
