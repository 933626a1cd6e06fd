/*
 * Loads a drawable resource and tints it, with the colour given as ARGB or taken from a colour
 * resource.
 */
package kit.android.ui.util;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

/**
 * Tinted copies of drawable resources.
 */
public final class DrawableUtils {
    private DrawableUtils() {
    }

    public static Drawable tint(Context context, int drawableRes, int argb) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableRes);
        // A missing drawable gives null, and the colour-resource variant passes that on.
        if (drawable == null) return null;
        // mutate() gives the wrapped drawable its own state, so the tint does not reach other
        // users of the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(drawable, argb);
        return drawable;
    }

    public static Drawable tintWithColorResource(Context context, int drawableRes, int colorRes) {
        return tint(context, drawableRes, ContextCompat.getColor(context, colorRes));
    }
}
