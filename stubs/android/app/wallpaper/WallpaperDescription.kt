package android.app.wallpaper

/**
 * STAND-IN for a class of Android 16 (SDK 36): Robolectric 4.18.1's WallpaperManager shadow names
 * it in a method signature, so WallpaperManager can't load on the SDK 35 host without it. Nothing
 * calls it; it only has to exist on the host's class path.
 */
class WallpaperDescription
