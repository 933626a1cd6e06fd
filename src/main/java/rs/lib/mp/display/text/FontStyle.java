package rs.lib.mp.display.text;

/**
 * How a text field draws its text: the font size in pixels and the typeface name.
 */
public class FontStyle {
    public final String fontName;
    public final float size;

    /**
     * The fields are final: to change a text field's look, give it a new style.
     */
    public FontStyle(String fontName, float size) {
        this.fontName = fontName;
        this.size = size;
    }
}
