package yo.valdero.core;

import android.graphics.Bitmap;

import yo.lib.gl.stage.landscape.LandscapeInfo;

/**
 * A photo being made into a landscape: the picture, its sky mask and the landscape it becomes.
 */
public class PhotoData {
    /**
     * Public and null until set.
     */
    public Bitmap photo;
    public Bitmap mask;
    public LandscapeInfo landscapeInfo;
}
