package app.valdero.util;

import android.graphics.Matrix;
import android.graphics.Rect;

/**
 * Matrix helpers for photos.
 */
public final class MatrixUtils {
    private MatrixUtils() {
    }

    /**
     * Sets out to turn a width x height picture by the rotation (a multiple of 90 degrees), scale it
     * to fit the bounds whole and centre it there.
     */
    public static void fitToRect(int width, int height, Rect bounds, Matrix out, int rotation) {
        // An odd quarter-turn count swaps the sides: at 90 or -90, a 400x300 picture fits as
        // 300x400.
        boolean turned = (rotation / 90) % 2 != 0;
        float w = turned ? height : width;
        float h = turned ? width : height;
        out.reset();
        // Moving the centre to the origin first makes the rotation turn about the picture's
        // centre.
        out.postTranslate(-width / 2f, -height / 2f);
        out.postRotate(rotation);
        // Fitting 300x400 into 600x600 gives min(2, 1.5) = 1.5, which leaves bars at the sides.
        float scale = Math.min(bounds.width() / w, bounds.height() / h);
        out.postScale(scale, scale);
        out.postTranslate(bounds.exactCenterX(), bounds.exactCenterY());
    }
}
