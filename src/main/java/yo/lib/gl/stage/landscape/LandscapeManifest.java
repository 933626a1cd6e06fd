package yo.lib.gl.stage.landscape;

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
    private float horizonLevel = Float.NaN;
    private WaterManifest water;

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

    public void readJson(JsonObject json) {
        horizonLevel = JsonHelper.getFloatOr(json, "horizonLevel", Float.NaN);
        defaultView.setRotation(JsonHelper.getIntOr(json.get("defaultView"), "rotation", 0));
        defaultView.setHudConflictLevel(JsonHelper.getIntOr(json.get("defaultView"), "hudConflictLevel", -1));
        JsonElement waterJson = json.get("water");
        if (waterJson != null) {
            water = new WaterManifest();
            water.readJson(waterJson);
        }
    }
}
