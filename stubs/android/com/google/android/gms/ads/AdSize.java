/*
 * Stand-in for the Google Mobile Ads AdSize, which can't be had here: an ad's width and height in dp.
 */
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize MEDIUM_RECTANGLE = new AdSize(300, 250);

    final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
