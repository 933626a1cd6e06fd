package yo.host.ui.landscape.organizer.model;

import android.net.Uri;
import android.os.Bundle;

/**
 * A request to open an activity: its request code, data uri and extras.
 */
public class LocationAccessEvent {
    public int requestCode;
    public Uri uri;
    public Bundle extras = new Bundle();

    public LocationAccessEvent() {
    }

    public LocationAccessEvent(int requestCode) {
        this.requestCode = requestCode;
    }

    @Override
    public String toString() {
        return "LocationAccessEvent: requestCode=" + requestCode + ", uri=" + uri;
    }
}
