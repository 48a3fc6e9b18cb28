/*
 * Stand-in for the Google Mobile Ads entry point, which can't be had here: initialising does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String appId) {
    }
}
