package rs.lib.gl.texture;

import java.util.Map;

import app.engine.gl.shader.GlTexture;
import core.gl.display.Texture;
import rs.lib.mp.display.Quad;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Sprite;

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
        // Each call makes a new Texture over the shared base. An unknown name gives null.
        return region == null ? null : new Texture(base, region);
    }

    /**
     * A sprite that shows the named picture at its size, or null.
     */
    public Sprite buildDobForKey(String name) {
        Texture texture = getTexture(name);
        if (texture == null) return null;
        Quad quad = new Quad(texture);
        // The quad takes the region's size.
        quad.setSize(texture.getWidth(), texture.getHeight());
        Sprite sprite = new Sprite();
        sprite.addChild(quad);
        // The sprite copies the quad's size so that layout sees it.
        sprite.setSize(quad.getWidth(), quad.getHeight());
        return sprite;
    }
}
