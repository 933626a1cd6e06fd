package yo.lib.mp.model.location;

import java.util.LinkedHashMap;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.geo.GeoPoint;
import rs.lib.mp.json.JsonHelper;
import yo.lib.mp.model.location.climate.SeasonMap;

/**
 * A location: what the location server tells of it (ServerInfo) and what the user set for it
 * (landscape, weather providers, season). Stored as JSON {"landscape": ..., "server": {...}}.
 */
public final class GeoLocationInfo {
    /**
     * Tells that the location's info was committed.
     */
    public final rs.lib.mp.event.Signal<rs.lib.mp.event.Event> onChange = new rs.lib.mp.event.Signal<>();
    private StationInfo station;
    private ServerInfo serverInfo;
    private String landscapeId;
    private boolean persistent;
    private String currentProviderId;
    private String forecastProviderId;
    private String seasonId;
    private SeasonMap seasonMap;
    /**
     * What setServerInfo found of the landscapes, for the next commit's LocationDelta.
     */
    final java.util.List<LocationDelta.Change> landscapeChanges = new java.util.ArrayList<>();

    public GeoLocationInfo(ServerInfo serverInfo) {
        this.serverInfo = serverInfo;
    }

    public static GeoLocationInfo fromJson(String text) {
        // serverInfo stays null until readJson succeeds, and a failed read throws.
        GeoLocationInfo info = new GeoLocationInfo(null);
        if (!info.readJson(JsonHelper.parseJsonObject(text))) {
            throw new IllegalStateException("Location json is broken: " + text);
        }
        return info;
    }

    /**
     * False when the json has no server part with an id.
     */
    public boolean readJson(JsonObject json) {
        JsonObject server = JsonHelper.getObjectAtPath(json, "server");
        // On false no field is changed.
        if (server == null || JsonHelper.getString(server, "id") == null) {
            return false;
        }
        serverInfo = new ServerInfo(server);
        // The season map is built from the server part, so it is dropped and rebuilt on demand.
        seasonMap = null;
        landscapeId = JsonHelper.getString(json, "landscape");
        persistent = JsonHelper.getBooleanOr(json, "persistent", false);
        currentProviderId = JsonHelper.getString(json, "currentProviderId");
        forecastProviderId = JsonHelper.getString(json, "forecastProviderId");
        seasonId = JsonHelper.getString(json, "seasonId");
        return true;
    }

    public String toJsonString() {
        LinkedHashMap<String, JsonElement> map = new LinkedHashMap<>();
        JsonHelper.putString(map, "landscape", landscapeId);
        JsonHelper.putBooleanOrRemove(map, "persistent", persistent, false);
        JsonHelper.putString(map, "currentProviderId", currentProviderId);
        JsonHelper.putString(map, "forecastProviderId", forecastProviderId);
        JsonHelper.putString(map, "seasonId", seasonId);
        // The server's answer is written back exactly as it came.
        map.put("server", serverInfo.json);
        return JsonHelper.toJsonString(new JsonObject(map));
    }

    public String getId() {
        // The id is normalized by LocationIds, so compare ids through getId.
        return LocationIds.normalizeId(serverInfo.getId());
    }

    public String getName() {
        return serverInfo.getName();
    }

    /**
     * The id the server sends this location's weather under: the redirect target, if any.
     */
    public String getResolvedId() {
        return serverInfo.hasRedirect() ? LocationIds.normalizeId(serverInfo.getRedirectId()) : getId();
    }

    public ServerInfo getServerInfo() {
        return serverInfo;
    }

    /**
     * Takes the server's newer answer: a landscape that the former one did not list is new, one of
     * a higher version is to be downloaded again.
     */
    public void setServerInfo(ServerInfo info) {
        // Example: old {a: 1}, new {a: 2, b: 0} gives a to be downloaded again and b new; an equal
        // or lower version adds nothing.
        java.util.Map<String, Integer> old = serverInfo.getLandscapes();
        for (java.util.Map.Entry<String, Integer> entry : info.getLandscapes().entrySet()) {
            Integer version = old.get(entry.getKey());
            if (version == null || version < entry.getValue()) {
                landscapeChanges.add(new LocationDelta.Change(entry.getKey(), version == null, version != null));
            }
        }
        serverInfo = info;
        // Cached values drawn from the former answer are dropped.
        seasonMap = null;
        station = null;
    }

    public String getLandscapeId() {
        return landscapeId;
    }

    public void setLandscapeId(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    public boolean isPersistent() {
        return persistent;
    }

    public float getTimeZone() {
        return getTimeZoneOffset();
    }

    /**
     * Whether the sun is higher than twilightDegrees below the horizon at this local time.
     */
    public boolean isDaytime(long localTime, int twilightDegrees) {
        // Example: twilightDegrees 6 is true while the sun stands above -6 degrees.
        return rs.lib.mp.astro.Ephemeris.sunAltitude(getEarthPosition(), rs.lib.mp.time.TimeUtil.toGmt(localTime, getTimeZoneOffset())) > -twilightDegrees;
    }

    public void setPersistent(boolean persistent) {
        this.persistent = persistent;
    }

    /**
     * Marks the location changed; LocationInfoCollection.applyAll() (and the manager's apply)
     * commits the marked ones.
     */
    public void apply() {
        // Only marks the location; nothing is committed here.
        LocationInfoCollection.markChanged(this);
    }

    /**
     * The collection's listeners (the host marks the new landscapes) hear it before the location's
     * own (the new-landscapes notification).
     */
    public void commit() {
        LocationInfoCollection.onInfoChange(this);
        onChange.dispatch(rs.lib.mp.event.Event.create());
    }

    public GeoPoint getEarthPosition() {
        // A new GeoPoint on every call.
        return new GeoPoint(serverInfo.getLatitude(), serverInfo.getLongitude());
    }

    public GeoPoint getGeoPoint() {
        return getEarthPosition();
    }

    public double getLatitude() {
        return serverInfo.getLatitude();
    }

    public double getLongitude() {
        return serverInfo.getLongitude();
    }

    /**
     * The country's GeoNames id: the head of the path.
     */
    public String getRegionId() {
        String path = JsonHelper.getString(serverInfo.json, "path");
        // Example: "6252001/..." gives "6252001".
        return path == null ? null : path.split("/")[0];
    }

    public boolean isRadarAvailable() {
        return RadarRegions.isSupported(getRegionId());
    }

    public StationInfo getStationInfo() {
        if (station != null) {
            return station;
        }
        // "icao_id" is preferred, with "icao" as the fallback. A location without either is not
        // cached and is looked up again on each call.
        String icao = JsonHelper.getString(serverInfo.json, "icao_id");
        if (icao == null) {
            icao = JsonHelper.getString(serverInfo.json, "icao");
        }
        station = icao == null ? null : new StationInfo(icao);
        return station;
    }

    /**
     * The weather provider the user chose for this location, "current" or "forecast".
     */
    public String getProviderId(String requestId) {
        if ("current".equals(requestId)) {
            return currentProviderId;
        }
        // Any other request id gives null.
        return "forecast".equals(requestId) ? forecastProviderId : null;
    }

    /**
     * The season the user fixed for this location, or null.
     */
    public String getSeasonId() {
        return seasonId;
    }

    /**
     * True inside the United States (GeoNames 6252001 heads the path).
     */
    public boolean isUsa() {
        String path = JsonHelper.getString(serverInfo.json, "path");
        return path != null && path.startsWith("6252001/");
    }

    /**
     * Hours from GMT, from "e_time_zone" such as "-5:00" or "05:30".
     */
    public float getTimeZoneOffset() {
        // No zone counts as GMT. Examples: "-5:30" gives -5.5 and "05:30" gives 5.5; text that is
        // not a number throws NumberFormatException.
        String text = JsonHelper.getString(serverInfo.json, "e_time_zone");
        if (text == null) {
            return 0f;
        }
        boolean negative = text.startsWith("-");
        String[] parts = text.replace("-", "").replace("+", "").split(":");
        float hours = Integer.parseInt(parts[0]) + (parts.length > 1 ? Integer.parseInt(parts[1]) / 60f : 0f);
        return negative ? -hours : hours;
    }

    public SeasonMap getSeasonMap() {
        if (seasonMap == null) {
            String text = JsonHelper.getString(serverInfo.json, "season_map");
            // A missing map stays null and is looked for again on the next call.
            seasonMap = text == null ? null : new SeasonMap(text);
        }
        return seasonMap;
    }

    /**
     * The location server sends no notable dates, so no date is notable.
     */
    public boolean isNotableDate(long date, int type) {
        return false;
    }

    @Override
    public String toString() {
        return toJsonString();
    }

    /**
     * The location server's answer for a location, kept as it came.
     */
    public static final class ServerInfo {
        /**
         * Package-visible so that toJsonString writes it back.
         */
        final JsonObject json;

        public ServerInfo(JsonObject json) {
            this.json = json;
        }

        public String getId() {
            return JsonHelper.getString(json, "id");
        }

        public String getName() {
            return JsonHelper.getString(json, "name");
        }

        public double getLatitude() {
            return JsonHelper.getDouble(json, "latitude");
        }

        public double getLongitude() {
            return JsonHelper.getDouble(json, "longitude");
        }

        /**
         * The location's weather is the weather of another location.
         */
        public boolean hasRedirect() {
            return getRedirectId() != null;
        }

        /**
         * The location's landscapes, {"landscapes": {"l": [{"id", "v"}]}}: id to version (0 when
         * not given).
         */
        public java.util.Map<String, Integer> getLandscapes() {
            java.util.Map<String, Integer> versions = new LinkedHashMap<>();
            kotlinx.serialization.json.JsonArray list = JsonHelper.getJsonArray(JsonHelper.getObjectAtPath(json, "landscapes"), "l");
            // When getJsonArray gives null, the map stays empty.
            if (list != null) {
                for (JsonElement landscape : list) {
                    // Entries keep the list's order; for a repeated id the last version wins.
                    versions.put(JsonHelper.getString(landscape, "id"), JsonHelper.getIntOr(landscape, "v", 0));
                }
            }
            return versions;
        }

        public String getRedirectId() {
            return JsonHelper.getString(json, "redirect_id");
        }

        /**
         * A place inside a city refers to that city.
         */
        public boolean hasCityId() {
            return getCityId() != null;
        }

        public String getCityId() {
            return JsonHelper.getString(json, "city_id");
        }

        /**
         * The provider the server names for "current", "forecast" or "nowcasting".
         */
        public String getProviderId(String requestId) {
            // For example, "current" reads "currentProviderId".
            return JsonHelper.getString(json, requestId + "ProviderId");
        }
    }
}
