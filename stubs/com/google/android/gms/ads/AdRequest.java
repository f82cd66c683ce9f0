/*
 * Stand-in for the ads SDK's AdRequest: an empty request; its builder's addTestDevice(String)
 * keeps nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {

        public Builder addTestDevice(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
