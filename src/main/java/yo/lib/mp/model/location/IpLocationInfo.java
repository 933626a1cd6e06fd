package yo.lib.mp.model.location;

import java.util.Map;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.Platform;
import rs.lib.mp.json.JsonHelper;

/**
 * The location the server found for the device's internet address. Once active, it is used on
 * the main thread only.
 */
public final class IpLocationInfo {
    private String locationId;
    private boolean active;

    /**
     * The thread is checked only once active; before setActive(true), any thread may read or set
     * the id.
     */
    private void assertThread() {
        if (active) {
            Platform.getThreadController().checkThread();
        }
    }

    public String getLocationId() {
        assertThread();
        return locationId;
    }

    public void setLocationId(String locationId) {
        assertThread();
        // a server id may come bare (as the demo locations' do): #home resolves to "gn:" ids
        this.locationId = LocationIds.normalizeId(locationId);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void readJson(JsonObject json) {
        // A bare stored number becomes "gn:" plus the number; setLocationId normalizes again,
        // which leaves an already prefixed id as it is.
        setLocationId(LocationIds.normalizeStoredId(JsonHelper.getString(json, "locationId")));
    }

    public void writeJson(Map<String, JsonElement> map) {
        JsonHelper.putString(map, "locationId", getLocationId());
    }
}
