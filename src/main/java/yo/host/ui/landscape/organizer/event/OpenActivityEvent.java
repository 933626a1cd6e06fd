package yo.host.ui.landscape.organizer.event;

import android.os.Bundle;

/**
 * A screen's request that its host open an activity: the host's activity id and the extras.
 */
public class OpenActivityEvent {
    public final Bundle extras;
    public final int activityId;

    /**
     * The extras are kept as passed, null included.
     */
    public OpenActivityEvent(Bundle extras, int activityId) {
        this.extras = extras;
        this.activityId = activityId;
    }
}
