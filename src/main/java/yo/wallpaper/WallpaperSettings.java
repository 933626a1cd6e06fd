package yo.wallpaper;

/**
 * Whether the live wallpaper is part of this build.
 */
public final class WallpaperSettings {
    /**
     * False until something sets it.
     */
    public static boolean enabled;

    private WallpaperSettings() {
    }
}
