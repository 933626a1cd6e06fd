package app.engine.gl.shader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.core.AppLog;

/**
 * A GL texture, made on the GL thread: a picture from the app's assets (a relative path, or one
 * starting "assets://") or from a file (an absolute path), or an empty one to render into.
 */
public class GlTexture {
    /**
     * id[0] is 0 after release(), the name GL keeps for no texture.
     */
    private final int[] id = new int[1];
    private int width;
    private int height;
    private boolean mipmap;
    private boolean mipMapGenerated;

    /**
     * @param mipmap  builds mipmaps and samples them
     * @param repeat  repeats the picture beyond its edges, instead of clamping
     * @param nearest samples the nearest texel, instead of interpolating
     */
    public GlTexture(Context context, String path, boolean mipmap, boolean repeat, boolean nearest) {
        this.mipmap = mipmap;
        // Parameters are set before the picture is read, so a failed read still leaves a usable
        // texture id with no picture.
        create(repeat, nearest);
        path = path.startsWith("assets://") ? path.substring(9) : path;
        Bitmap bitmap = null;
        // A leading '/' means a file path; anything else is opened from the assets.
        try (InputStream in = path.startsWith("/") ? new FileInputStream(path) : context.getAssets().open(path)) {
            // decodeStream gives null for data that isn't a picture. Then nothing is uploaded, and
            // width and height stay 0.
            bitmap = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            AppLog.error("GlTexture: can't read " + path + ", " + e);
        }
        if (bitmap != null) {
            upload(bitmap);
        }
    }

    /**
     * An empty texture of 1, 3 or 4 channels.
     */
    public GlTexture(Context context, int width, int height, int channels, boolean mipmap, boolean repeat, boolean nearest) {
        this.mipmap = mipmap;
        this.width = width;
        this.height = height;
        create(repeat, nearest);
        // Any channel count other than 1 or 3 gives RGBA. GLES 2.0 needs the internal format and
        // the format to match.
        int format = channels == 1 ? GLES20.GL_LUMINANCE : channels == 3 ? GLES20.GL_RGB : GLES20.GL_RGBA;
        // null data allocates storage without contents. With mipmap set, the first bind builds the
        // mipmaps.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, format, width, height, 0, format, GLES20.GL_UNSIGNED_BYTE, null);
    }

    public GlTexture(Bitmap bitmap) {
        mipmap = false;
        create(false, false);
        upload(bitmap);
    }

    private void create(boolean repeat, boolean nearest) {
        GLES20.glGenTextures(1, id, 0);
        // Left bound, so the following upload or glTexImage2D goes to this texture.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        int wrap = repeat ? GLES20.GL_REPEAT : GLES20.GL_CLAMP_TO_EDGE;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, wrap);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, wrap);
        int mag = nearest ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
        // Without mipmaps the min filter equals mag, because a mipmap min filter on a texture with
        // one level leaves it incomplete in GL.
        int min = mipmap ? (nearest ? GLES20.GL_NEAREST_MIPMAP_NEAREST : GLES20.GL_LINEAR_MIPMAP_LINEAR) : mag;
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, min);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, mag);
    }

    public void upload(Bitmap bitmap) {
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
        // A new picture makes any earlier mipmaps stale.
        mipMapGenerated = false;
        if (mipmap) {
            generateMipMap();
        }
    }

    private void generateMipMap() {
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        mipMapGenerated = true;
    }

    public int getId() {
        return id[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Tells that the picture changed since its mipmaps were built; the next bind builds them anew.
     */
    public void setMipMapGenerated(boolean generated) {
        mipMapGenerated = generated;
    }

    public void setAnisotropyLevel(int level) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        // GL_TEXTURE_MAX_ANISOTROPY_EXT of the common extension; drivers without it ignore the call
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, 0x84FE, level);
    }

    /**
     * 0 samples the nearest texel, 1 interpolates, 2 interpolates between mipmaps too.
     */
    public void setFiltering(int level) {
        // Level 2 only marks mipmaps as wanted. The next bind builds them unless they are already
        // flagged as built.
        mipmap = level == 2;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        int mag = level == 0 ? GLES20.GL_NEAREST : GLES20.GL_LINEAR;
        // Level 2 always minifies trilinearly, even when the constructor asked for nearest.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, mipmap ? GLES20.GL_LINEAR_MIPMAP_LINEAR : mag);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, mag);
    }

    public void bind(int unit) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        // Mipmaps are built lazily here, on the bound unit, after setMipMapGenerated(false) or
        // setFiltering(2).
        if (mipmap && !mipMapGenerated) {
            generateMipMap();
        }
    }

    public void release() {
        GLES20.glDeleteTextures(1, id, 0);
        id[0] = 0;
    }
}
