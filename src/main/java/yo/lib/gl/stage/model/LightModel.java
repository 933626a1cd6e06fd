package yo.lib.gl.stage.model;

import kit.lib.color.ColorUtil;

/**
 * The light on the landscape: white by day, dim moonlight by night, between the two in twilight
 * (the sun from 6 degrees below the horizon to its rise), greyer under clouds, white in a
 * lightning flash. A change of the light is a light change of the stage model.
 */
public class LightModel {
    /**
     * How much of its saturation the light keeps on falling snow, and on snow on the ground.
     */
    public static final float AIR_SNOW_REFLECTION_RATIO = 0.3f;
    public static final float DEFAULT_SNOW_REFLECTION_RATIO = 0.6f;
    private static final int NIGHT_LIGHT_COLOR = ColorUtil.multiply(YoStageModel.Companion.getMOON_LIGHT_COLOR(), 0x505050);

    private final YoStageModel model;
    private int ambientLightColor = 0xffffff;
    private boolean darkForHuman;
    private float overcast;

    public LightModel(YoStageModel model) {
        this.model = model;
    }

    /**
     * Reads anew how much of the sky the clouds cover.
     */
    public void invalidateOvercastSheetLight() {
        // Used as the weight of the overcast mix in update(), so a new amount shows only at the
        // next moment or thunder change.
        overcast = (float) model.getWeather().cloudCover.getAmount();
    }

    public void onMomentModelChange() {
        update();
    }

    public void onThunderChange() {
        update();
    }

    private void update() {
        double elevation = model.getAstro().getSunElevation();
        // NaN means the location is unknown; the light is then full daylight and never dark for
        // humans.
        if (Double.isNaN(elevation)) {
            elevation = 90;
        }
        // 0 at 6 degrees below the horizon, 1 from 0.8333 degrees above it. Example: -2.58 degrees
        // gives about 0.5.
        float daylight = (float) Math.max(0, Math.min(1, (elevation + 6) / 6.8333));
        int color = ColorUtil.mix(NIGHT_LIGHT_COLOR, 0xffffff, daylight);
        // The more cloud cover, the closer the light comes to itself times 0xb0b0b0.
        color = ColorUtil.mix(color, ColorUtil.multiply(color, 0xb0b0b0), overcast);
        // A flash overrides day, night and clouds.
        color = model.thunder.isFlash() ? 0xffffff : color;
        // Nothing is reported when neither the colour nor the darkness changed, so a repeated
        // update makes no light delta.
        if (color == ambientLightColor && darkForHuman == elevation < -6) return;
        ambientLightColor = color;
        darkForHuman = elevation < -6;
        model.requestDelta().light = true;
    }

    /**
     * 0xRRGGBB.
     */
    public int getAmbientLightColor() {
        return ambientLightColor;
    }

    /**
     * After the end of civil twilight: lights go on.
     */
    public boolean isDarkForHuman() {
        return darkForHuman;
    }

    public void dispose() {
    }
}
