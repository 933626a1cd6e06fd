package yo.lib.mp.model.location.info;

import java.util.Map;
import java.util.Objects;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;

import rs.lib.mp.Platform;
import rs.lib.mp.ErrorReporter;
import lib.core.AppLog;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventDispatcher;
import rs.lib.mp.event.ObjectEvent;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.time.TimeUtil;

import yo.lib.mp.model.location.LocationManager;

/**
 * Location state whose setters gather pending changes into a ChangeFlag until dispatchChanges
 * sends them.
 */
public final class LocationInfo {
    private ChangeFlag changes;
    private float accuracy;
    private double altitude;
    private long firstCityIdTimestamp;
    private long lastCityIdTimestamp;
    private String currentProviderId;
    private String forecastProviderId;
    private double latitude;
    private String landscape;
    private EventDispatcher<Event> listeners;
    private String locationId;
    private double longitude;
    private boolean ready;
    private String seasonId;

    public final void ensureInitialized() {
        // The thread check runs only after setReady(true); before that any thread may read and
        // write.
        if (!ready) {
            return;
        }
        Platform.getThreadController().checkThread();
    }

    /**
     * Sends one change event carrying the collected flag, then starts a new batch.
     */
    public final void dispatchChanges() {
        this.ensureInitialized();
        LocationInfo target = this;
        ChangeFlag changes = target.changes;
        if (changes != null) {
            ChangeFlag stylesChangedFlag = changes;
            LocationInfo src = target;
            ObjectEvent e = new ObjectEvent(Event.Companion.getChange(), stylesChangedFlag);
            // Cleared before dispatch so that listeners which change this object open a fresh
            // batch instead of touching the flag being sent.
            target.changes = null;
            src.listeners.dispatch(e);
        }
    }

    public final EventDispatcher<Event> getListeners() {
        return this.listeners;
    }

    public final float getAccuracy() {
        this.ensureInitialized();
        return this.accuracy;
    }

    public final double getAltitude() {
        this.ensureInitialized();
        return this.altitude;
    }

    public final long getFirstCityIdTimestamp() {
        this.ensureInitialized();
        return this.firstCityIdTimestamp;
    }

    public final String getLandscapeId() {
        this.ensureInitialized();
        return this.landscape;
    }

    public final long getLastCityIdTimestamp() {
        this.ensureInitialized();
        return this.lastCityIdTimestamp;
    }

    public final double getLatitude() {
        this.ensureInitialized();
        return this.latitude;
    }

    public final String getLocationId() {
        this.ensureInitialized();
        return this.locationId;
    }

    public final double getLongitude() {
        this.ensureInitialized();
        return this.longitude;
    }

    public final String getProviderId(String requestId) {
        this.ensureInitialized();
        if (Objects.equals("current", requestId)) {
            return this.currentProviderId;
        }
        // Any request id other than "current" or "forecast", including null, gives null.
        return Objects.equals("forecast", requestId) ? this.forecastProviderId : null;
    }

    public final String getSeasonId() {
        this.ensureInitialized();
        return this.seasonId;
    }

    /**
     * Returns false and leaves every field as it was when the first object is null.
     */
    public final boolean loadFrom(JsonObject timeZone, JsonObject geographicObject) {
        this.ensureInitialized();
        JsonObject json = timeZone;
        LocationInfo locationInfo = this;
        JsonObject jsonElement2 = json;
        if (json == null) {
            return false;
        }
        locationInfo.setLandscapeId(JsonHelper.getString(jsonElement2, "landscape"));
        locationInfo.currentProviderId = JsonHelper.getString(jsonElement2, "currentProviderId");
        locationInfo.forecastProviderId = JsonHelper.getString(jsonElement2, "forecastProviderId");
        // An empty provider id is stored as null, the same as when it is absent.
        if (Objects.equals("", this.currentProviderId)) {
            locationInfo.currentProviderId = null;
        }
        if (Objects.equals("", this.forecastProviderId)) {
            locationInfo.forecastProviderId = null;
        }
        // Geographic data is read from the second object when it is given
        JsonObject geographicObject2 = geographicObject != null ? geographicObject : json;
        jsonElement2 = geographicObject2;
        double latitude = JsonHelper.getDouble(jsonElement2, "latitude");
        double longitude = JsonHelper.getDouble(jsonElement2, "longitude");
        // Coordinates, location id and city id timestamps are applied only when both latitude and
        // longitude are numbers; otherwise the earlier values stay.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            locationInfo.setCoordinates(latitude, longitude);
            locationInfo.setLocationId(JsonHelper.getString(jsonElement2, "locationId"));
            locationInfo.setFirstCityIdTimestamp(TimeUtil.parseTimestamp(JsonHelper.getString(jsonElement2, "firstCityIdTimestamp")));
            locationInfo.setLastCityIdTimestamp(TimeUtil.parseTimestamp(JsonHelper.getString(jsonElement2, "lastCityIdTimestamp")));
        }
        // Altitude, accuracy and season id are always written, even when the coordinates were
        // skipped.
        locationInfo.setAltitude(JsonHelper.getDouble(jsonElement2, "altitude"));
        locationInfo.setAccuracy(JsonHelper.getFloat(jsonElement2, "accuracy"));
        locationInfo.setSeasonId(JsonHelper.getString(jsonElement2, "seasonId"));

        return true;
    }

    /**
     * Calling this marks a change pending even when dirty stays false, so dispatchChanges will
     * still fire.
     */
    public final ChangeFlag getOrCreateChanges() {
        this.ensureInitialized();
        ChangeFlag changes = this.changes;
        if (changes == null) {
            changes = new ChangeFlag();
            this.changes = changes;
        }
        return changes;
    }

    public final void setAccuracy(float accuracy) {
        LocationInfo target = this;
        float value = accuracy;
        this.ensureInitialized();
        // Equality is false for NaN, so setting NaN over NaN still records a change.
        if (target.accuracy == value) {
            return;
        }
        target.accuracy = value;
        // Position setters create the flag without setting dirty, unlike the other setters.
        target.getOrCreateChanges();
    }

    public final void setAltitude(double altitude) {
        LocationInfo target = this;
        double value = altitude;
        this.ensureInitialized();
        if (target.altitude == value) {
            return;
        }
        target.altitude = value;
        target.getOrCreateChanges();
    }

    public final void setCoordinates(double latitude, double longitude) {
        LocationInfo target = this;
        this.ensureInitialized();
        StringBuilder lat = new StringBuilder();
        lat.append("GeoLocationInfo.setCoordinates(), lat=");
        lat.append(latitude);
        lat.append(", lon=");
        lat.append(longitude);
        AppLog.log(lat.toString());
        // Changes only when both values are equal, so one new coordinate is enough to update both.
        if ((target.getLatitude() == latitude) && (target.getLongitude() == longitude)) {
            return;
        }
        target.latitude = latitude;
        target.longitude = longitude;
        target.getOrCreateChanges();
    }

    /**
     * No equality check here; every call marks the flag dirty, even with an unchanged timestamp.
     */
    public final void setFirstCityIdTimestamp(long timestamp) {
        LocationInfo target = this;
        this.ensureInitialized();
        target.firstCityIdTimestamp = timestamp;
        target.getOrCreateChanges().dirty = true;
    }

    public final void setLandscapeId(String landscape) {
        this.ensureInitialized();
        if (Objects.equals(this.landscape, landscape)) {
            return;
        }
        this.landscape = landscape;
        this.getOrCreateChanges().dirty = true;
    }

    public final void setLastCityIdTimestamp(long timestamp) {
        LocationInfo target = this;
        this.ensureInitialized();
        target.lastCityIdTimestamp = timestamp;
        target.getOrCreateChanges().dirty = true;
    }

    @Override
    public final String toString() {
        this.ensureInitialized();
        StringBuilder $receiver = new StringBuilder();
        $receiver.append("locatoinId=");
        $receiver.append(this.getLocationId());
        $receiver.append(" latitude=");
        $receiver.append(this.getLatitude());
        $receiver.append("\n");
        $receiver.append("longitude=");
        $receiver.append(this.getLongitude());
        $receiver.append("\n");
        $receiver.append("altitude=");
        $receiver.append(this.getAltitude());
        $receiver.append("\n");
        $receiver.append("accuracy=");
        $receiver.append(this.getAccuracy());
        $receiver.append("\n");
        $receiver.append("landscape=");
        $receiver.append(this.getLandscapeId());
        $receiver.append("\n");
        $receiver.append("currentProviderId=");
        $receiver.append(this.currentProviderId);
        $receiver.append("\n");
        $receiver.append("forecastProviderId=");
        $receiver.append(this.forecastProviderId);
        $receiver.append("\n");
        $receiver.append("seasonId=");
        $receiver.append(this.getSeasonId());
        return $receiver.toString();
    }

    public final void setLocationId(String locationId) {
        LocationInfo target = this;
        String value = locationId;
        this.ensureInitialized();
        if (Objects.equals(target.locationId, value)) {
            return;
        }
        target.locationId = value;
        target.getOrCreateChanges().dirty = true;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setProviderId(String requestId, String providerId) {
        LocationInfo target = this;
        ensureInitialized();
        // An empty id is reported and treated as null, so the stored value is never an empty
        // string.
        if (Objects.equals("", providerId)) {
            ErrorReporter.Companion reporter = ErrorReporter.Companion;
            reporter.setExtra("requestId", requestId);
            reporter.report(new IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"));
            providerId = null;
        }
        // An unchanged value returns before the switch, so an unknown request id that maps to null
        // with a null provider does not throw.
        if (Objects.equals(target.getProviderId(requestId), providerId)) {
            return;
        }
        switch (requestId) {
            case "forecast":
                target.forecastProviderId = providerId;
                getOrCreateChanges().dirty = true;
                return;
            case "current":
                target.currentProviderId = providerId;
                getOrCreateChanges().dirty = true;
                return;
            default:
                // Unknown request ids fail here; the message shows the provider id rather than the
                // request id.
                throw new IllegalStateException("Unexpected providerId=" + providerId);
        }
    }

    public final void setSeasonId(String seasonId) {
        LocationInfo target = this;
        String value = seasonId;
        this.ensureInitialized();
        if (Objects.equals(target.seasonId, value)) {
            return;
        }
        target.seasonId = value;
        target.getOrCreateChanges().dirty = true;
    }

    /**
     * Writes fields as strings; NaN coordinates, altitude and accuracy are left out, so loading
     * again gives NaN for them.
     */
    public final void saveTo(Map<String, JsonElement> parent) {
        this.ensureInitialized();
        // Latitude and longitude are written together or not at all, which matches loadFrom
        // needing both.
        if (!Double.isNaN(this.getLatitude()) && !Double.isNaN(this.getLongitude())) {
            LocationManager.Companion companion = LocationManager.Companion;
            JsonHelper.putString(parent, "latitude", companion.formatLatitude(this.getLatitude()));
            JsonHelper.putString(parent, "longitude", companion.formatLongitude(this.getLongitude()));
        }
        if (!Double.isNaN(this.getAltitude())) {
            JsonHelper.putString(parent, "altitude", LocationManager.Companion.formatCoordinate(this.getAltitude()));
        }
        if (!Float.isNaN(this.getAccuracy())) {
            JsonHelper.putString(parent, "accuracy", LocationManager.Companion.formatCoordinate(this.getAccuracy()));
        }
        JsonHelper.putString(parent, "locationId", this.getLocationId());
        JsonHelper.putString(parent, "firstCityIdTimestamp", TimeUtil.formatTimestamp(this.getFirstCityIdTimestamp()));
        JsonHelper.putString(parent, "lastCityIdTimestamp", TimeUtil.formatTimestamp(this.getLastCityIdTimestamp()));
        JsonHelper.putString(parent, "landscape", this.getLandscapeId());
        JsonHelper.putString(parent, "currentProviderId", this.currentProviderId);
        JsonHelper.putString(parent, "forecastProviderId", this.forecastProviderId);
        JsonHelper.putString(parent, "seasonId", this.getSeasonId());
    }

    public LocationInfo() {
        // Position values start as NaN to mean unknown, which saveTo and loadFrom test for.
        listeners = new EventDispatcher<>();
        latitude = Double.NaN;
        longitude = Double.NaN;
        altitude = Double.NaN;
        accuracy = Float.NaN;
    }
}
