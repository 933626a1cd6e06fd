package core.android.platform.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;

/**
 * Screen measures.
 */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * The screen's shorter side, in pixels.
     */
    public static int getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
