package core.gl.display;

import android.opengl.GLES20;

import app.engine.gl.shader.Framebuffer;
import app.engine.gl.shader.GlTexture;
import rs.lib.gl.GlRenderer;

/**
 * A texture that the renderer draws into, such as a copy of the screen for effects to sample.
 * Between begin() and end() drawing goes into it, over its clear colour.
 */
public class TextureObject {
    private final Framebuffer framebuffer;
    private final Texture renderTexture;
    private long clearColor = 0xff000000L;

    public TextureObject(GlRenderer renderer, int width, int height) {
        GlTexture texture = new GlTexture(renderer.getSurfaceView().getContext(), width, height, 4, true, false, false);
        renderTexture = new Texture(texture);
        framebuffer = new Framebuffer(renderer, width, height);
        // Drawing goes into this texture through attachment unit 0.
        framebuffer.attachTexture(0, texture, true);
        // Closed after setup, so drawing reaches it only between begin() and end().
        framebuffer.end();
    }

    public Texture getRenderTexture() {
        return renderTexture;
    }

    /**
     * An empty texture (zero size) can't be drawn into or sampled.
     */
    public boolean isDisabled() {
        return renderTexture.getWidth() == 0 || renderTexture.getHeight() == 0;
    }

    /**
     * 0xAARRGGBB.
     */
    public void setClearColor(long color) {
        clearColor = color;
    }

    public void begin() {
        framebuffer.begin(false);
        // Unpacks 0xAARRGGBB into GL's r, g, b, a order, each 0 to 1. For example, 0xff000000
        // gives 0,0,0,1, opaque black.
        GLES20.glClearColor((clearColor >> 16 & 255) / 255f, (clearColor >> 8 & 255) / 255f,
                (clearColor & 255) / 255f, (clearColor >> 24 & 255) / 255f);
        // Cleared on every begin, so nothing from the previous frame remains.
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    public void end() {
        framebuffer.end();
        // The base level was just redrawn, so its mipmaps are marked not generated.
        renderTexture.setMipMapGenerated(false);
    }

    public void dispose() {
        framebuffer.dispose();
        // The GL texture is released as well, not only the framebuffer.
        renderTexture.getBaseTexture().release();
    }
}
