package rs.lib.mp.ui.style;

import android.content.res.Resources;

import java.util.HashMap;

import rs.lib.mp.display.text.FontStyle;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * The stage's look: named colours and alphas, and the font styles, sized for the screen density.
 * Light text on a dark, half transparent background by default.
 */
public class Theme {
    /**
     * Colours are Integers as 0xRRGGBB with no alpha; alphas are Floats from 0 to 1.
     */
    private final HashMap<String, Number> values = new HashMap<>();
    private final Signal<Event> onChange = new Signal<>();
    private final FontManager fontManager;
    public final float scale;
    /**
     * The same as scale, under the name the HUD reads it by.
     */
    public final float dpiScale;
    /**
     * The style of the messages that float up over the stage.
     */
    public final FontStyle messageFontStyle;

    public Theme() {
        // The system density: 1 on a 160 dpi screen, 2 on a 320 dpi one.
        scale = Resources.getSystem().getDisplayMetrics().density;
        dpiScale = scale;
        fontManager = new FontManager(scale);
        // 20 dp: 40 pixels at density 2.
        messageFontStyle = new FontStyle("sans-serif", 20 * scale);
        values.put("color", 0xffffff);
        values.put("alpha", 1f);
        values.put("backgroundColor", 0x202020);
        values.put("backgroundAlpha", 0.5f);
        values.put("highlightColor", 0xffcc00);
    }

    public int getPixelRatio() {
        // Whole pixels per dp, never below 1: density 1.5 rounds to 2, 0.75 to 1.
        return Math.max(1, Math.round(scale));
    }

    public FontManager getFontManager() {
        return fontManager;
    }

    public Signal<Event> getOnChange() {
        return onChange;
    }

    public int getInt(String name) {
        // Throws NullPointerException for a name that has no value.
        return values.get(name).intValue();
    }

    public float getFloat(String name) {
        return values.get(name).floatValue();
    }

    /**
     * A named value as it is kept: an Integer for a colour, a Float for an alpha.
     */
    public Object getStyleValue(String name) {
        return values.get(name);
    }

    public static class FontManager {
        private final FontStyle smallFontStyle;

        FontManager(float scale) {
            // 12 dp: 24 pixels at density 2.
            smallFontStyle = new FontStyle("sans-serif", 12 * scale);
        }

        public FontStyle getSmallFontStyle() {
            return smallFontStyle;
        }
    }
}
