package core.gl.display;

import android.graphics.Bitmap;

import app.engine.gl.shader.GlTexture;
import rs.lib.gl.texture.TextureManager;
import rs.lib.mp.display.Rectangle;

/**
 * A picture for display objects: a region, in pixels, of a GL texture (its base). A texture of a
 * texture manager may get its pixels later, from a load task; they go to the GL texture when it
 * is next used, on the GL thread.
 */
public class Texture {
    private GlTexture base;
    private Rectangle region;
    private TextureManager manager;
    private Bitmap pixelBuffer;
    private boolean recyclePixels;
    private String path;

    public Texture(GlTexture base) {
        // The region covers the whole base texture.
        this(base, new Rectangle(0, 0, base.getWidth(), base.getHeight()));
    }

    public Texture(GlTexture base, Rectangle region) {
        this.base = base;
        this.region = region;
    }

    /**
     * Empty until setPixelBuffer().
     */
    public Texture(TextureManager manager) {
        this.manager = manager;
        // The region has zero size until pixels arrive, so getWidth and getHeight read 0.
        region = new Rectangle();
    }

    public TextureManager getTextureManager() {
        return manager;
    }

    /**
     * The pixels from the file at path; recycle frees the bitmap once it is on the GL texture.
     */
    public void setPixelBuffer(Bitmap bitmap, String path, boolean recycle) {
        pixelBuffer = bitmap;
        recyclePixels = recycle;
        this.path = path;
        // The region becomes the full bitmap and replaces any earlier region.
        region = new Rectangle(0, 0, bitmap.getWidth(), bitmap.getHeight());
    }

    public String getPath() {
        return path;
    }

    public GlTexture getBaseTexture() {
        Bitmap pixels = pixelBuffer;
        if (pixels != null) {
            // The buffer is cleared first, so each pixel set reaches GL only once.
            pixelBuffer = null;
            if (base == null) {
                // The first pixels create the GL texture. Later ones upload into the existing one.
                base = new GlTexture(pixels);
            } else {
                base.upload(pixels);
            }
            if (recyclePixels) {
                // A recycled bitmap can't be read again. Only the GL copy remains.
                pixels.recycle();
            }
        }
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
        // getBaseTexture() comes first, so pending pixels are uploaded and base is set before
        // base.getHeight().
        float w = getBaseTexture().getWidth();
        float h = base.getHeight();
        // A zero-size base maps to the full 0..1 range instead of dividing by zero. For example,
        // region 64,0,64,32 on a 256x128 base gives 0.25,0,0.25,0.25.
        return w == 0 || h == 0 ? new Rectangle(0, 0, 1, 1)
                : new Rectangle(region.x / w, region.y / h, region.width / w, region.height / h);
    }

    public void setAnisotropyLevel(int level) {
        getBaseTexture().setAnisotropyLevel(level);
    }

    public void setMipMapGenerated(boolean generated) {
        getBaseTexture().setMipMapGenerated(generated);
    }

    /**
     * No longer used: a manager's texture frees its GL texture at the manager's next purge, on the
     * GL thread.
     */
    public void dispose() {
        // Pending pixels are dropped, never uploaded.
        pixelBuffer = null;
        if (manager != null) {
            // Only a manager's texture is released here. Others keep their GL texture.
            manager.release(this);
        }
    }
}
