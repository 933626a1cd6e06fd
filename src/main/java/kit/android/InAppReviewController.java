package kit.android;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the app store's in-app review service, which can't be had here: the review
 * opens the app's page in the store app instead.
 */
public class InAppReviewController {
    /**
     * Makes the review controller of the store the app came from.
     */
    public interface Factory {
        InAppReviewController create();
    }

    public void launch(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName()));
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // The review is skipped, with only a warning logged.
            lib.core.AppLog.warn("No store app for the review");
        }
    }
}
