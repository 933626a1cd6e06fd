/*
 * Mutable holder for one HSL colour that ColorModelConverter fills and reads. Setters store values
 * as given with no range check, so callers must keep the ranges.
 */
package kit.lib.color;

/**
 * A colour as hue (degrees, 0 to 360), saturation and lightness (0 to 1).
 */
public class HslColor {
    private float hue;
    private float saturation;
    private float lightness;

    public float getHue() {
        return hue;
    }

    public void setHue(float hue) {
        this.hue = hue;
    }

    public float getSaturation() {
        return saturation;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public float getLightness() {
        return lightness;
    }

    public void setLightness(float lightness) {
        this.lightness = lightness;
    }
}
