package yo.host.ui.landscape.organizer.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * A request to open an activity: its request code, data uri and extras.
 */
public class ActivityRequest {
    public int requestCode;
    public Uri uri;
    /**
     * Never null at first, so callers can put extras in directly.
     */
    public Bundle extras = new Bundle();

    /**
     * requestCode stays 0 until set.
     */
    public ActivityRequest() {
    }

    public ActivityRequest(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public String toString() {
        return "ActivityRequest: requestCode=" + requestCode + ", uri=" + uri;
    }
}
