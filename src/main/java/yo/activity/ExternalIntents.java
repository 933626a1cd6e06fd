package yo.activity;

import android.content.Intent;

/**
 * Intents from outside the main screen (widgets, notifications) that ask it to show a place:
 * the extra "locationId".
 */
public final class ExternalIntents {
    public static final String EXTRA_LOCATION_ID = "locationId";

    private ExternalIntents() {
    }

    public static boolean matches(Intent intent) {
        // Any intent carrying the extra counts, whatever its action.
        return intent.getStringExtra(EXTRA_LOCATION_ID) != null;
    }
}
