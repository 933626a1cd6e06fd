/*
 * Finds speech input by asking the package manager for any activity that handles the
 * recognize-speech intent.
 */
package core.android.platform.utils;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;

/**
 * Whether the device can take speech as text.
 */
public final class VoiceUtils {
    private VoiceUtils() {
    }

    public static boolean isVoiceAvailable(Activity activity) {
        // A null activity gives false.
        return activity != null && !activity.getPackageManager()
                .queryIntentActivities(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH), 0).isEmpty();
    }
}
