/*
 * Reports device and package facts: whether the screen is interactive, this app's installed
 * version code, and the dev-mode flag from DebugFlags.
 */
package base.android.platform.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import rs.lib.mp.DebugFlags;

/**
 * Device and package facts.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static boolean isScreenOn(Context context) {
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // Without a power service, the screen counts as on.
        return power == null || power.isInteractive();
    }

    /**
     * -1 when the package is unknown.
     */
    public static int getVersionCode(Context context) {
        try {
            // The long version code is cast to int, so only its low 32 bits are kept.
            return (int) context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    public static boolean isDevBuild() {
        return DebugFlags.devMode;
    }
}
