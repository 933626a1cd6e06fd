package yo.activity;

import android.content.Intent;

/**
 * What an intent asks the main screen to show: a local day or a local time (ms, 0 for none) and
 * a landscape (null for the place's own), from the extras "localDay", "localTime" and
 * "landscapeId".
 */
public class LaunchInput {
    public long localDay;
    public long localTime;
    public String landscapeId;

    /**
     * Throws on a landscape id that names no landscape: empty, or an inner one ("#...").
     */
    public void parse(Intent intent) throws YoActivityInputException {
        // A null intent leaves all fields as they were.
        if (intent == null) return;
        localDay = intent.getLongExtra("localDay", 0);
        localTime = intent.getLongExtra("localTime", 0);
        String id = intent.getStringExtra("landscapeId");
        if (id != null && (id.isEmpty() || id.startsWith("#"))) {
            throw new YoActivityInputException("Unexpected landscape id: " + id);
        }
        // A rejected id throws after localDay and localTime are already set, while landscapeId
        // keeps its old value.
        landscapeId = id;
    }
}
