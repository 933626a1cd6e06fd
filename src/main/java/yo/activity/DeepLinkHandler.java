package yo.activity;

import android.content.Intent;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import rs.lib.mp.Analytics;

/**
 * Counts the links that open the main screen: an intent's link is logged once the screen is
 * ready (start()); the link itself is the intent routing's.
 */
public class DeepLinkHandler {
    private boolean started;
    private Uri pending;

    public DeepLinkHandler(MainFragment fragment) {
    }

    public void start() {
        started = true;
        if (pending != null) {
            log(pending);
            pending = null;
        }
    }

    public void handle(Intent intent) {
        Uri uri = intent.getData();
        // Only VIEW intents that carry data are counted.
        if (uri == null || !Intent.ACTION_VIEW.equals(intent.getAction())) return;
        if (started) {
            log(uri);
        } else {
            // Before start only the latest link is kept, so an earlier pending one is dropped
            // uncounted.
            pending = uri;
        }
    }

    private static void log(Uri uri) {
        Map<String, String> params = new HashMap<>();
        // Only the host is logged, never the path or query.
        params.put("host", uri.getHost());
        Analytics.logEvent("deep_link", params);
    }

    public void dispose() {
        pending = null;
    }
}
