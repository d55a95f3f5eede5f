// Stand-in for an Android 16 framework class, for the test host only: Robolectric 4.18.1's
// ShadowWallpaperManager names it in its methods, and SDK 35 does not hold it, so without it
// WallpaperManager cannot load under Robolectric. Nothing uses it.
package android.app.wallpaper;

public final class WallpaperDescription {
}
