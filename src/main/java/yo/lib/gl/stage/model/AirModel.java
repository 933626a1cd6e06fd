package yo.lib.gl.stage.model;

import kit.lib.color.ColorUtil;
import mobile.domain.model.app.weather.Weather;

/**
 * The air between the viewer and the landscape: how far one sees, and the colour and opacity of
 * the haze in front of what lies at a distance. Falling rain or snow thickens and whitens it.
 */
public class AirModel {
    private final YoStageModel model;
    /**
     * The haze colour in the current light, 0xRRGGBB.
     */
    public int color;
    private int mistColor;
    private float visibility;

    public AirModel(YoStageModel model) {
        this.model = model;
    }

    /**
     * "none" and null both mean nothing falls, so callers only test for null.
     */
    private String precipitation() {
        String p = model.getWeather().conditions.condition.precipitation;
        return p == null || "none".equals(p) ? null : p;
    }

    /**
     * The haze colour in white light, from what falls.
     */
    public void updateMistColor() {
        String p = precipitation();
        // onThunderChange builds the haze colour from whatever mistColor holds, so call this
        // before it whenever the precipitation changes.
        mistColor = p == null ? 0xb8cce0 : "snow".equals(p) ? 0xe8eaf0 : 0xc0c4c8;
    }

    public void onMomentModelChange() {
        String p = precipitation();
        // Metres: 20000 when nothing falls, 2000 in snow, 5000 for any other precipitation. This
        // does not refresh mistColor.
        visibility = p == null ? 20000 : "snow".equals(p) ? 2000 : 5000;
        onThunderChange();
    }

    public void onThunderChange() {
        color = ColorUtil.multiply(mistColor, model.light.getAmbientLightColor());
    }

    /**
     * How far one sees, in metres.
     */
    public float getVisibilityM() {
        return visibility;
    }

    /**
     * The haze before something at the distance in metres, as 0xAARRGGBB: its alpha is the part of
     * the light the air takes away.
     */
    public int findDistanceAirCover(float distance) {
        // Example: visibility 20000 gives k = 0.0001956; at 5000 m alpha = 1 - e^-0.978, about
        // 0.62, and at the visibility itself about 0.98. Until the first onMomentModelChange,
        // visibility is 0.
        float alpha = 1 - (float) Math.exp(-computeMistK(visibility) * distance);
        return ColorUtil.setAlpha(color, alpha);
    }

    /**
     * The extinction coefficient per metre for the visibility in metres (Koschmieder: contrast
     * falls to 2% at the visibility).
     */
    public static float computeMistK(float visibility) {
        // 3.912 is -ln(0.02). Example: visibility 5000 gives 0.000782 per metre.
        return 3.912f / visibility;
    }

    public void dispose() {
    }
}
