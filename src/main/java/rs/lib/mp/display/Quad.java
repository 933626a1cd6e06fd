package rs.lib.mp.display;

import core.gl.display.Texture;
import rs.lib.gl.GlRenderer;

/**
 * A rectangle of its width and height, filled with its colour or with a texture tinted by it.
 */
public class Quad extends DisplayObject {
    /**
     * White by default.
     */
    private int color = 0xffffff;
    private Texture texture;
    private int filtering = 1;

    public Quad() {
    }

    public Quad(Texture texture) {
        setTexture(texture);
    }

    public int getColor() {
        return color;
    }

    /**
     * 0xRRGGBB.
     */
    public void setColor(int color) {
        this.color = color;
        requestRender();
    }

    public Texture getTexture() {
        return texture;
    }

    /**
     * Takes the texture's size.
     */
    public void setTexture(Texture texture) {
        this.texture = texture;
        // The size follows the texture only here; a later setSize keeps its own size. A null
        // texture throws on this line.
        setSize(texture.getWidth(), texture.getHeight());
    }

    /**
     * 0 samples the nearest texel, 1 interpolates, 2 uses mipmaps too.
     */
    public void setFiltering(int filtering) {
        // Takes effect at the next render. Unlike setColor, it does not request one.
        this.filtering = filtering;
    }

    @Override
    public void doRender(float[] transform) {
        GlRenderer renderer = getRenderer();
        if (renderer == null) return;
        // Without a texture the quad is a plain rectangle of its colour.
        if (texture == null) {
            renderer.drawQuad(transform, getWidth(), getHeight(), color, worldAlpha, worldColorTransform, null, null);
            return;
        }
        // Filtering is stored on the base texture, so it is set again before every draw to this
        // quad's choice.
        texture.getBaseTexture().setFiltering(filtering);
        renderer.drawQuad(transform, getWidth(), getHeight(), color, worldAlpha, worldColorTransform,
                texture.getBaseTexture(), texture.getUv());
    }
}
