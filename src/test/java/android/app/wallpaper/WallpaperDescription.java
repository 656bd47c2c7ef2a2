/*
 * For the host only: Robolectric 4.18.1's WallpaperManager shadow names this SDK 36 class, which
 * the SDK 35 jar lacks, so WallpaperManager can't load without it. Nothing uses it on SDK 35.
 */
package android.app.wallpaper;

public final class WallpaperDescription {
}
