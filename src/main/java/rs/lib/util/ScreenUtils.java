package rs.lib.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public final class ScreenUtils {
    private ScreenUtils() {
    }

    /**
     * The activity's screen width and height in pixels.
     */
    public static int[] getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // The current orientation: width and height swap when the screen turns.
        return new int[]{metrics.widthPixels, metrics.heightPixels};
    }
}
