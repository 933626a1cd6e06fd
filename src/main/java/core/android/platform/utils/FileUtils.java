package core.android.platform.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.util.DisplayMetrics;

import kit.android.AppContext;
import kit.android.platform.util.AndroidUtils;

/**
 * The app's system settings screen, the screen's size, intents that some app handles, links.
 */
public final class FileUtils {
    private FileUtils() {
    }

    public static void openAppSettings(Activity activity) {
        if (activity == null) {
            return;
        }
        // Started from the activity itself, so no FLAG_ACTIVITY_NEW_TASK is needed.
        activity.startActivity(AndroidUtils.createAppSettingsIntent(activity));
    }

    /**
     * Width and height in pixels.
     */
    public static Point getScreenSize(Activity activity) {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width and height follow the current orientation, unlike DisplayUtils.getScreenSize.
        return new Point(metrics.widthPixels, metrics.heightPixels);
    }

    public static boolean isIntentResolvable(Context context, Intent intent) {
        // Null means no installed app handles the intent. Checking first avoids
        // ActivityNotFoundException.
        return intent.resolveActivity(context.getPackageManager()) != null;
    }

    /**
     * Opens the link in the app that handles it.
     */
    public static void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Needed because the application context, not an activity, starts it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // AppContext.getInstance() throws until init() has run.
        AppContext.getInstance().getContext().startActivity(intent);
    }
}
