package yo.host.ui.landscape.organizer.event;

import app.styles.PermissionCallback;

/**
 * A screen's request that its host ask for runtime permissions; the callback hears the answer.
 */
public class PermissionRequestEvent {
    public final String[] permissions;
    public final PermissionCallback callback;

    /**
     * The array is stored as given, so later changes to it show through the event.
     */
    public PermissionRequestEvent(String[] permissions, PermissionCallback callback) {
        this.permissions = permissions;
        this.callback = callback;
    }
}
