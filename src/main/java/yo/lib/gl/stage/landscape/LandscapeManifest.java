package yo.lib.gl.stage.landscape;

import java.util.ArrayList;
import java.util.List;

import kotlinx.serialization.json.JsonArray;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import rs.lib.mp.json.JsonHelper;

/**
 * A landscape's description, as its manifest file gives it:
 * {"horizonLevel": 420, "defaultView": {"rotation": 90}, "water": {...}}. The horizon level is in
 * pixels of the landscape's picture, from its top; NaN when it has no horizon.
 */
public class LandscapeManifest {
    private final LandscapeViewInfo defaultView = new LandscapeViewInfo();
    /**
     * NaN stays when the manifest has no "horizonLevel", meaning no horizon.
     */
    private float horizonLevel = Float.NaN;
    private WaterManifest water;
    private String name;
    private final List<LandscapeViewInfo> views = new ArrayList<>();
    private boolean loaded;

    public LandscapeViewInfo getDefaultView() {
        return defaultView;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    /**
     * The water in the picture, or null.
     */
    public WaterManifest getWater() {
        return water;
    }

    public String getName() {
        return name;
    }

    /**
     * The landscape's other views, by id (e.g. "night").
     */
    public List<LandscapeViewInfo> getViews() {
        return views;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void readJson(JsonObject json) {
        // This is set before reading, so a manifest that throws part way still counts as loaded.
        loaded = true;
        // Without "name", the earlier name stays. A missing author or url below is reset instead,
        // to "" and null.
        name = JsonHelper.getStringOr(json, "name", name);
        JsonElement defaultJson = json.get("defaultView");
        defaultView.setPhotoAuthor(JsonHelper.getStringOr(defaultJson, "photoAuthor", ""));
        defaultView.setPhotoUrl(JsonHelper.getStringOr(defaultJson, "photoUrl", null));
        // Reading again replaces the views rather than adding to them.
        views.clear();
        JsonElement viewsJson = json.get("views");
        if (viewsJson instanceof JsonArray) {
            for (JsonElement element : (JsonArray) viewsJson) {
                LandscapeViewInfo view = new LandscapeViewInfo();
                // The id is null when a view has none.
                view.setId(JsonHelper.getStringOr(element, "id", null));
                views.add(view);
            }
        }
        horizonLevel = JsonHelper.getFloatOr(json, "horizonLevel", Float.NaN);
        defaultView.setRotation(JsonHelper.getIntOr(json.get("defaultView"), "rotation", 0));
        // -1 when absent, meaning no conflict level.
        defaultView.setHudConflictLevel(JsonHelper.getIntOr(defaultJson, "hudConflictLevel", -1));
        JsonElement waterJson = json.get("water");
        // Without a "water" key, any water read earlier stays.
        if (waterJson != null) {
            water = new WaterManifest();
            water.readJson(waterJson);
        }
    }
}
