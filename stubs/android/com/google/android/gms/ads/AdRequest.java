/*
 * Stand-in for the Google Mobile Ads AdRequest, which can't be had here: a request that asks for nothing.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        /**
         * Drops the device id, which the real builder records for test ads.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
