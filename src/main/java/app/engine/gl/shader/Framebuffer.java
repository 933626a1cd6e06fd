package app.engine.gl.shader;

import android.opengl.GLES20;

import lib.core.AppLog;
import rs.lib.gl.GlRenderer;

/**
 * An offscreen target: drawing between begin() and end() goes into the attached textures
 * instead of the screen.
 */
public class Framebuffer {
    private final GlRenderer renderer;
    private final int width;
    private final int height;
    private final int[] id = new int[1];

    public Framebuffer(GlRenderer renderer, int width, int height) {
        this.renderer = renderer;
        this.width = width;
        this.height = height;
        // Needs a current GL context on this thread. Nothing is attached until attachTexture.
        GLES20.glGenFramebuffers(1, id, 0);
    }

    /**
     * Attaches the texture as colour attachment index and leaves the framebuffer bound; check logs
     * an incomplete framebuffer.
     */
    public void attachTexture(int index, GlTexture texture, boolean check) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id[0]);
        // GLES 2.0 itself defines only GL_COLOR_ATTACHMENT0, so an index above 0 needs an
        // extension.
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0 + index,
                GLES20.GL_TEXTURE_2D, texture.getId(), 0);
        if (check) {
            int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
                AppLog.error("Framebuffer incomplete, status=" + status);
            }
        }
    }

    public void begin() {
        begin(true);
    }

    public void begin(boolean clear) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, id[0]);
        // The viewport must match the target's size, or drawing is cropped or stretched.
        GLES20.glViewport(0, 0, width, height);
        if (clear) {
            // Clears to transparent black, so the target starts with alpha 0 everywhere.
            GLES20.glClearColor(0, 0, 0, 0);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        }
    }

    /**
     * Draws to the screen again.
     */
    public void end() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // The screen size is read from the renderer at each call, so end() after a resize restores
        // the new size.
        GLES20.glViewport(0, 0, renderer.getWidth(), renderer.getHeight());
    }

    public void dispose() {
        // Attached textures are not deleted here; each GlTexture releases its own.
        GLES20.glDeleteFramebuffers(1, id, 0);
    }
}
