/*
 * Carries a Context and passes images through: process returns the same Bitmap it receives, and
 * the single shared Companion instance always answers false from isEnabled.
 */
package app.imageutil;

import android.content.Context;
import android.graphics.Bitmap;

public final class ImageProcessor {
    private final Context context;
    public static final Companion Companion = new Companion();

    public static final class Companion {
        private Companion() {
        }

        public final boolean isEnabled() {
            return false;
        }
    }

    public ImageProcessor(Context context) {
        this.context = context;
    }

    public final Bitmap process(Bitmap bitmap) {
        return bitmap;
    }
}
