package yo.activity;

import android.content.Context;
import android.content.Intent;

/**
 * Intents that open the main screen.
 */
public final class ActivityIntents {
    private ActivityIntents() {
    }

    public static Intent createMainIntent(Context context) {
        // An explicit intent, so it opens MainActivity of this app only.
        return new Intent(context, MainActivity.class);
    }
}
