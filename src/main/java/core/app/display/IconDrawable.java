package core.app.display;

import core.gl.display.Texture;
import rs.lib.mp.display.Quad;

/**
 * An icon: a texture drawn at its size, tinted by its colour.
 */
public class IconDrawable extends Quad {
    public IconDrawable(Texture texture) {
        // All drawing comes from Quad. This class adds only the texture constructor.
        super(texture);
    }
}
