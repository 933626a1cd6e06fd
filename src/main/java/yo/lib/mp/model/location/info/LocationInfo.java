/*
 * Holds a location's coordinates, altitude, accuracy, ids, landscape, season and weather provider
 * ids, and can load them from JSON or save them to a map. Setters compare the old and new value,
 * skip when they are equal, and otherwise store the value and make sure a pending ChangeFlag
 * exists. dispatchChanges then sends that flag to listeners in one change event and clears it.
 * Before setReady(true) no thread check runs; after it, every getter and setter goes through the
 * platform thread check.
 */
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

public final class LocationInfo {
    /**
     * Pending change record; null means nothing changed since the last dispatchChanges.
     */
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
    /**
     * Gates the thread check in ensureInitialized; false skips it.
     */
    private boolean ready;
    private String seasonId;

    /**
     * Does nothing until setReady(true); afterwards each getter and setter passes through the
     * platform thread controller's check.
     */
    public final void ensureInitialized() {
        if (!ready) {
            return;
        }
        Platform.getThreadController().checkThread();
    }

    /**
     * Sends a change event only when a pending flag exists, and the event carries that flag. The
     * field is cleared before dispatch, so setters called by listeners start a fresh flag for the
     * next call instead of altering the one in flight.
     */
    public final void dispatchChanges() {
        this.ensureInitialized();
        ChangeFlag changes = this.changes;
        if (changes != null) {
            ObjectEvent e = new ObjectEvent(Event.Companion.getChange(), changes);
            this.changes = null;
            this.listeners.dispatch(e);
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

    /**
     * Only "current" and "forecast" are known; any other request id, null included, yields null.
     */
    public final String getProviderId(String requestId) {
        this.ensureInitialized();
        if (Objects.equals("current", requestId)) {
            return this.currentProviderId;
        }
        return Objects.equals("forecast", requestId) ? this.forecastProviderId : null;
    }

    public final String getSeasonId() {
        this.ensureInitialized();
        return this.seasonId;
    }

    /**
     * Returns false only for a null json; otherwise it applies what it reads and returns true.
     */
    public final boolean loadFrom(JsonObject json, JsonObject geographicObject) {
        this.ensureInitialized();
        if (json == null) {
            return false;
        }
        this.setLandscapeId(JsonHelper.getString(json, "landscape"));
        this.currentProviderId = JsonHelper.getString(json, "currentProviderId");
        this.forecastProviderId = JsonHelper.getString(json, "forecastProviderId");
        // Empty provider ids are stored as null, the same rule setProviderId keeps.
        if (Objects.equals("", this.currentProviderId)) {
            this.currentProviderId = null;
        }
        if (Objects.equals("", this.forecastProviderId)) {
            this.forecastProviderId = null;
        }
        // Geographic data is read from the second object when it is given
        JsonObject geographicJson = geographicObject != null ? geographicObject : json;
        double latitude = JsonHelper.getDouble(geographicJson, "latitude");
        double longitude = JsonHelper.getDouble(geographicJson, "longitude");
        // Coordinates, location id and both timestamps change only when both read coordinates are
        // numbers; altitude, accuracy and season id below are applied either way.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            this.setCoordinates(latitude, longitude);
            this.setLocationId(JsonHelper.getString(geographicJson, "locationId"));
            this.setFirstCityIdTimestamp(TimeUtil.parseTimestamp(JsonHelper.getString(geographicJson, "firstCityIdTimestamp")));
            this.setLastCityIdTimestamp(TimeUtil.parseTimestamp(JsonHelper.getString(geographicJson, "lastCityIdTimestamp")));
        }
        this.setAltitude(JsonHelper.getDouble(geographicJson, "altitude"));
        this.setAccuracy(JsonHelper.getFloat(geographicJson, "accuracy"));
        this.setSeasonId(JsonHelper.getString(geographicJson, "seasonId"));

        return true;
    }

    /**
     * The same flag is returned until dispatchChanges clears it, so several edits share one event.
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
        // NaN never equals itself, so setting NaN over NaN still creates a change record.
        if (target.accuracy == value) {
            return;
        }
        target.accuracy = value;
        // Creates the change record but leaves dirty false, as setAltitude and setCoordinates also
        // do, unlike the id and timestamp setters.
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
        // Logs every call, even when the coordinates are unchanged.
        AppLog.log(lat.toString());
        // Both coordinates must match to skip; a NaN in either, as on a new instance, always
        // counts as a change.
        if ((target.getLatitude() == latitude) && (target.getLongitude() == longitude)) {
            return;
        }
        target.latitude = latitude;
        target.longitude = longitude;
        target.getOrCreateChanges();
    }

    public final void setFirstCityIdTimestamp(long timestamp) {
        LocationInfo target = this;
        this.ensureInitialized();
        // Stored and marked dirty without comparing, so repeating the same timestamp still flags a
        // change.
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
        // Provider ids are read from the fields directly, since getProviderId needs a request id.
        this.ensureInitialized();
        StringBuilder text = new StringBuilder();
        text.append("locatoinId=");
        text.append(this.getLocationId());
        text.append(" latitude=");
        text.append(this.getLatitude());
        text.append("\n");
        text.append("longitude=");
        text.append(this.getLongitude());
        text.append("\n");
        text.append("altitude=");
        text.append(this.getAltitude());
        text.append("\n");
        text.append("accuracy=");
        text.append(this.getAccuracy());
        text.append("\n");
        text.append("landscape=");
        text.append(this.getLandscapeId());
        text.append("\n");
        text.append("currentProviderId=");
        text.append(this.currentProviderId);
        text.append("\n");
        text.append("forecastProviderId=");
        text.append(this.forecastProviderId);
        text.append("\n");
        text.append("seasonId=");
        text.append(this.getSeasonId());
        return text.toString();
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

    /**
     * Only toggles the thread check; it touches no other field and raises no change.
     */
    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setProviderId(String requestId, String providerId) {
        LocationInfo target = this;
        ensureInitialized();
        // An empty provider id is reported as an error, with the request id attached, and then
        // handled as null.
        if (Objects.equals("", providerId)) {
            ErrorReporter.Companion reporter = ErrorReporter.Companion;
            reporter.setExtra("requestId", requestId);
            reporter.report(new IllegalStateException("LocationInfo.setProviderId(), providerId is empty string"));
            providerId = null;
        }
        // Runs before the switch, so an unknown request id with a null provider id returns
        // quietly. With a non-null provider id it throws below, and a null request id there throws
        // NullPointerException from the switch.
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
     * Writes the fields into the given map as strings. Latitude and longitude are written together
     * or not at all, and a NaN altitude or accuracy is left out; the other keys are written every
     * time.
     */
    public final void saveTo(Map<String, JsonElement> parent) {
        this.ensureInitialized();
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

    /**
     * NaN marks numbers as unknown, which loadFrom and saveTo test for.
     */
    public LocationInfo() {
        listeners = new EventDispatcher<>();
        latitude = Double.NaN;
        longitude = Double.NaN;
        altitude = Double.NaN;
        accuracy = Float.NaN;
    }
}
