/*
 * Stand-in for the Google Mobile Ads AdListener, which can't be had here: no ad events ever come.
 */
package com.google.android.gms.ads;

/**
 * Declares none of the real class's callbacks, such as onAdLoaded.
 */
public class AdListener {
}
