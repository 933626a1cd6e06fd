package base.android.bitmap;

/**
 * Whether bitmaps are loaded through the BitmapManager.
 */
public final class BitmapConfig {
    /**
     * Defaults to false, so bitmaps skip the BitmapManager until something sets it.
     */
    public static boolean enabled;

    private BitmapConfig() {
    }
}
