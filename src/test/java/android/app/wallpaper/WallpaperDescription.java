package android.app.wallpaper;

/**
 * An Android 16 class that Robolectric 4.18.1's WallpaperManager shadow names in its methods; the
 * SDK 35 jar lacks it, so without this the shadow can't load. Nothing uses it on SDK 35.
 */
public final class WallpaperDescription {
}
