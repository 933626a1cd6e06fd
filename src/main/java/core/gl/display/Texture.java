package core.gl.display;

import app.engine.gl.shader.GlTexture;
import rs.lib.mp.display.Rectangle;

/**
 * A picture for display objects: a region, in pixels, of a GL texture (its base).
 */
public class Texture {
    private final GlTexture base;
    private final Rectangle region;

    public Texture(GlTexture base) {
        this(base, new Rectangle(0, 0, base.getWidth(), base.getHeight()));
    }

    public Texture(GlTexture base, Rectangle region) {
        this.base = base;
        this.region = region;
    }

    public GlTexture getBaseTexture() {
        return base;
    }

    public float getWidth() {
        return region.width;
    }

    public float getHeight() {
        return region.height;
    }

    /**
     * The region in texture coordinates, 0 to 1.
     */
    public Rectangle getUv() {
        float w = base.getWidth();
        float h = base.getHeight();
        return w == 0 || h == 0 ? new Rectangle(0, 0, 1, 1)
                : new Rectangle(region.x / w, region.y / h, region.width / w, region.height / h);
    }

    public void setAnisotropyLevel(int level) {
        base.setAnisotropyLevel(level);
    }

    public void setMipMapGenerated(boolean generated) {
        base.setMipMapGenerated(generated);
    }
}
