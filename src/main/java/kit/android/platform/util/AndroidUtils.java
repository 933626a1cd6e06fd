/*
 * Small Android helpers: TV detection taken from DeviceInfo, a check for an installed package, and
 * an intent for this app's details screen in system settings.
 */
package kit.android.platform.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import lib.android.DeviceInfo;

/**
 * Android helpers: the device kind, installed packages, the app's settings screen.
 */
public final class AndroidUtils {
    private AndroidUtils() {
    }

    public static boolean isTv() {
        return DeviceInfo.isTv;
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        try {
            // Flags 0 request no extra package data; the only thing that matters is whether the
            // lookup throws.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Intent createAppSettingsIntent(Context context) {
        // A "package:<name>" uri chooses this app's details page.
        return new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.getPackageName(), null));
    }
}
