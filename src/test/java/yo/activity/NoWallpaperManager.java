package yo.activity;

import android.app.WallpaperManager;
import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * WallpaperManager for the tests and the start: Robolectric's own WallpaperManager shadow names a
 * class of a later SDK than they run on, so the manager can't load here. There is none: the
 * overflow menu leaves the wallpaper row out.
 */
@Implements(WallpaperManager.class)
public class NoWallpaperManager {
    /**
     * Returning null for every context means no caller ever reaches the SDK's real manager class.
     */
    @Implementation
    protected static WallpaperManager getInstance(Context context) {
        return null;
    }
}
