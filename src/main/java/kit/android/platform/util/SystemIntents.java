package kit.android.platform.util;

import android.content.Intent;
import android.provider.Settings;

/**
 * Intents of the system's screens.
 */
public final class SystemIntents {
    private SystemIntents() {
    }

    /**
     * The system's location settings.
     */
    public static Intent createSettingsIntent() {
        // Some devices have no screen for this. isIntentResolvable can check first.
        return new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    }
}
