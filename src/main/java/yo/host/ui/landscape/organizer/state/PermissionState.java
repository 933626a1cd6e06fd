package yo.host.ui.landscape.organizer.state;

import app.styles.PermissionCallback;

/**
 * A runtime permission request: what to ask, why, and who hears the answer.
 */
public class PermissionState {
    public int requestCode;
    public String[] permissions;
    public String rationale;
    public PermissionCallback callback;

    /**
     * Stored as given; nothing here checks that permissions is non-empty or that callback is
     * non-null.
     */
    public PermissionState(int requestCode, String[] permissions, String rationale, PermissionCallback callback) {
        this.requestCode = requestCode;
        this.permissions = permissions;
        this.rationale = rationale;
        this.callback = callback;
    }
}
