package rs.lib.gl.texture;

import java.util.Map;

import app.engine.gl.shader.GlTexture;
import core.gl.display.Texture;
import rs.lib.mp.display.Rectangle;

/**
 * Many pictures on one GL texture, each a named region of it.
 */
public class TextureAtlas {
    private final GlTexture base;
    private final Map<String, Rectangle> regions;

    public TextureAtlas(GlTexture base, Map<String, Rectangle> regions) {
        this.base = base;
        this.regions = regions;
    }

    /**
     * The named picture, or null.
     */
    public Texture getTexture(String name) {
        Rectangle region = regions.get(name);
        return region == null ? null : new Texture(base, region);
    }
}
