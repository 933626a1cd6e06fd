package rs.lib.gl.texture;

import java.util.ArrayList;

import core.gl.display.Texture;

/**
 * The textures of a renderer that load from files: how their files decode, and which ones were
 * disposed and wait for purge() to free their GL memory on the GL thread.
 */
public class TextureManager {
    public static final class FileSettings {
        /**
         * The android.graphics.Bitmap.Config that texture files decode to.
         */
        public String str = "ARGB_8888";
    }

    private final FileSettings fileSettings = new FileSettings();
    private final ArrayList<Texture> released = new ArrayList<>();

    public FileSettings getFileSettings() {
        return fileSettings;
    }

    /**
     * Synchronized with purge(), so a thread other than the GL thread can release textures.
     */
    public synchronized void release(Texture texture) {
        released.add(texture);
    }

    public synchronized void purge() {
        for (Texture texture : released) {
            // A texture without a base texture is dropped from the list without freeing anything.
            if (texture.getBaseTexture() != null) {
                texture.getBaseTexture().release();
            }
        }
        // Each released texture is purged once.
        released.clear();
    }
}
