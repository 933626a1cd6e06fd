/*
 * Moves app state between the Options JSON document and the live models. restore reads locations,
 * preferences, unit system, widgets and weather out of the stored document. attach then subscribes
 * listeners that write them back. Location changes rewrite the favorite and recent location nodes
 * and drop the legacy locations node, weather cache changes go through WeatherSaveListener, and
 * the options store's before-save event writes the unit system and widgets. The LocationBootstrap
 * passed in supplies the location manager and widget manager used in both directions.
 */
package yo.host.startup;

import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.jvm.internal.Intrinsics;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;

import kit.android.AppContext;
import lib.core.AppLog;
import lib.core.json.JsonUtil;
import lib.weather.WeatherCache;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.Platform;
import rs.lib.mp.unit.UnitSystem;
import rs.lib.mp.unit.Units;
import rs.lib.util.MiscUtils;

import yo.host.AppHost;
import yo.lib.gl.stage.landscape.LandscapeInfoCollection;
import yo.lib.model.repository.Options;
import yo.lib.mp.model.location.LocationManager;
import yo.widget.WidgetManager;

public final class OptionsSync {
    private final LocationBootstrap model;
    private final EventListener<Event> modelListener;
    private final EventListener<Event> saveListener;
    private final EventListener<Event> weatherListener;

    public OptionsSync(LocationBootstrap model) {
        this.model = model;
        this.modelListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                onModelChanged();
            }
        };
        this.saveListener = new EventListener<Event>() {
            @Override
            public void onEvent(Event e) {
                // Checks the calling thread with the app's thread controller before the options
                // document is written.
                AppContext.Companion.getInstance().threadController.assertThread();
                saveLocations();
                // Runs after saveLocations, so the new favoriteLocations and recentLocations nodes
                // are in place before the old locations node is removed.
                dropLegacyLocations();
            }
        };
        this.weatherListener = new WeatherSaveListener();
    }

    /**
     * Looks through the read handle first and only takes the write handle when a locations object
     * exists, so a document without it is left alone.
     */
    public final void dropLegacyLocations() {
        Options options = Options.getRead();
        if (JsonUtil.getJsonObject(options.getJson(), "locations") != null) {
            AppLog.log("Options", "handleLocationInfosUpdate: dropping locations node");
            options = Options.getWrite();
            JsonUtil.remove(options.getJson(), "locations");
            Options.getWrite().invalidate();
        }

    }

    private final void loadLocations() {
        Options options = Options.getRead();
        LocationManager locations = this.model.getLocationModel();
        JSONObject recentObject = (JSONObject) JsonUtil.get(options.getJson(), "recentLocations");
        JSONObject favoritesObject = (JSONObject) JsonUtil.get(options.getJson(), "favoriteLocations");
        // Both nodes are stringified and reparsed into kotlinx JsonObject values; the raw org.json
        // nodes decide migration, the parsed recent value only its null check.
        String recentJson = JsonUtil.stringify(recentObject);
        String favoritesJson = JsonUtil.stringify(favoritesObject);
        JsonObject recentJsonElement = JsonHelper.parseJsonObject(recentJson);
        JsonObject favoritesJsonElement = JsonHelper.parseJsonObject(favoritesJson);
        // only favorites saved means the old format, recent locations are taken from them
        boolean doMigrate = favoritesObject != null && recentObject == null;

        // For example, a document with favoriteLocations but no recentLocations migrates, reading
        // the recent list from the favorites with the true flag; with both nodes present, recent
        // comes from its own node.
        if (doMigrate) {
            locations.readRecentLocationsJson(favoritesJsonElement, true);
        } else if (recentJsonElement != null) {
            locations.readRecentLocations(recentJsonElement);
        }

        // Favorites are read in every case, and flushPendingDelta runs once after all reads.
        locations.readState(favoritesJsonElement);
        locations.flushPendingDelta();
    }

    /**
     * Falls back in two steps: a missing selected id takes Units.getDefaultId(), and an id
     * Units.get does not know is logged and replaced by "us", which must exist or the method
     * throws.
     */
    private final void loadUnitSystem() {
        Options options = Options.getRead();
        String json = JsonUtil.stringify(JsonUtil.getJsonObject(options.getJson(), "unitSystem"));
        String unitSystemId = null;
        JsonElement unitSystemJson = null;
        if (json != null) {
            unitSystemJson = JsonHelper.parseElement(json);
            unitSystemId = JsonHelper.getString(unitSystemJson, "selected");
        }

        if (unitSystemId == null) {
            unitSystemId = Units.getDefaultId();
        }

        UnitSystem unitSystem = Units.get(unitSystemId);
        if (unitSystem == null) {
            AppLog.error("Unexpected unit system, id=" + unitSystemId);
            unitSystemId = "us";
            unitSystem = Units.get("us");
            if (unitSystem == null) {
                throw new IllegalStateException("Required value was null.");
            }
        }

        // Only the custom system reads stored settings; e.g. selected "custom" without a
        // customUnitSystem node logs an error and still selects "custom" with its current
        // settings.
        if (Intrinsics.areEqual(unitSystemId, "custom") && unitSystemJson != null) {
            JsonObject customUnitSystem = JsonHelper.getObjectAtPath(unitSystemJson, "customUnitSystem");
            if (customUnitSystem == null) {
                AppLog.error("customUnitSystem node missing");
            } else {
                unitSystem.readJson(customUnitSystem);
                unitSystem.apply();
            }
        }

        // Selection happens last, after any custom settings were read and applied.
        Units.select(unitSystemId);
    }

    private final void loadWeather() {
        Options options = Options.getRead();
        String json = JsonUtil.serialize((JSONObject) JsonUtil.get(options.getJson(), "weather"));
        // A null serialized weather node leaves the weather cache untouched.
        if (json != null) {
            JsonObject element = JsonElementKt.getJsonObject(JsonHelper.parseElement(json));
            WeatherCache.store.readJson(element);
        }

    }

    private final void loadWidgets() throws JSONException {
        Options options = Options.getRead();
        WidgetManager widgetManager = this.model.getWidgetManager();
        widgetManager.readJson((JSONObject) JsonUtil.get(options.getJson(), "widgets"));
    }

    /**
     * Throws when the write handle has no JSON. Each node is built in a LinkedHashMap, turned into
     * a JSON string, reparsed into org.json, and then replaces the old node.
     */
    private final void saveLocations() {
        Options options = Options.getWrite();
        if (options.getJson() == null) {
            throw new IllegalStateException("Options.getJson() is null");
        } else {
            LocationManager locations = this.model.getLocationModel();
            LinkedHashMap<String, JsonElement> saveMap = new LinkedHashMap<>();
            locations.saveState(saveMap);
            JsonObject result = new JsonObject(saveMap);
            JSONObject object = JsonUtil.parse(JsonHelper.toJsonString(result));
            JsonUtil.remove(options.getJson(), "favoriteLocations");
            JsonUtil.put(options.getJson(), "favoriteLocations", object);
            // A fresh map keeps the favorites entries out of the recent locations node.
            saveMap = new LinkedHashMap<>();
            locations.writeRecentLocationsJson(saveMap);
            result = new JsonObject(saveMap);
            String json = JsonHelper.toJsonString(result);
            JsonUtil.remove(options.getJson(), "recentLocations");
            object = JsonUtil.parse(json);
            JsonUtil.put(options.getJson(), "recentLocations", object);
            options.invalidate();
        }
    }

    private final void saveUnitSystem() {
        // Builds an object holding the selected id and adds customUnitSystem only for the custom
        // system; e.g. "us" saves just its id.
        Map<String, JsonElement> map = new LinkedHashMap<>();
        UnitSystem unitSystem = Units.getSelected();
        String unitSystemId = unitSystem.getId();
        JsonHelper.putString(map, "selected", unitSystemId);
        if (MiscUtils.equalsNullSafe(unitSystemId, "custom")) {
            LinkedHashMap<String, JsonElement> customMap = new LinkedHashMap<>();
            map.put("customUnitSystem", new JsonObject(customMap));
            unitSystem.writeJson(customMap);
        }

        JsonObject element = new JsonObject(map);
        JSONObject json = JsonUtil.parse(JsonHelper.toJsonString(element));
        Options options = Options.getWrite();
        JsonUtil.remove(options.getJson(), "unitSystem");
        JsonUtil.put(options.getJson(), "unitSystem", json);
    }

    private final void saveWidgets() throws JSONException {
        Options options = Options.getWrite();
        // A missing document is reported through ErrorReporter and the widgets are skipped instead
        // of throwing.
        if (options.getJson() == null) {
            ErrorReporter.instance.report(new IllegalStateException("options.getJson() is null, skipped"));
        } else {
            WidgetManager widgetManager = this.model.getWidgetManager();
            JsonUtil.remove(options.getJson(), "widgets");
            JSONObject widgetsJson = new JSONObject();
            // The empty widgets object is attached before writeJson fills it, so the manager
            // writes straight into the stored document.
            options.getJson().put("widgets", widgetsJson);
            widgetManager.writeJson(widgetsJson);
        }
    }

    /**
     * Order is locations, preferences, unit system, widgets, weather; a JSONException from any
     * step stops the rest and is rethrown unchecked.
     */
    public final void restore() {
        try {
            this.loadLocations();
            AppHost host = AppHost.getInstance();
            host.getPrefsManager().load();
            this.loadUnitSystem();
            this.loadWidgets();
            this.loadWeather();
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public final void attach() {
        Platform.ensureInitialized();
        Options read = Options.getRead();
        // Modifications and main-thread protection are enabled on the options store before any
        // listener is subscribed.
        read.enableModifications();
        read.enableMainThreadProtection();
        this.model.getLocationModel().changeDispatcher.subscribe(this.saveListener);
        WeatherCache.onChange.subscribe(this.weatherListener);
        // Unit system and widgets are written just before Options saves, not on each change.
        Options.getRead().onBeforeSave.add(this.modelListener);
        LandscapeInfoCollection.INSTANCE.initComplete();
    }

    public final void onModelChanged() {
        try {
            this.saveUnitSystem();
            this.saveWidgets();
        } catch (JSONException e) {
            // A JSONException from saveWidgets is only logged, not rethrown.
            AppLog.error(MiscUtils.stackTraceOf(e));
        }

    }
}
