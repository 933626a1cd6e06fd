package core.android;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * What kind of device this is, read once from the system configuration.
 */
public final class DeviceInfo {
    public static final boolean isTv;
    public static final boolean isTablet;
    /**
     * Phones keep the app in portrait.
     */
    public static final boolean isPortraitForced;

    static {
        // Read once when the class loads, with no context. Later configuration changes are not
        // seen.
        Configuration config = Resources.getSystem().getConfiguration();
        isTv = (config.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        // 600 dp smallest width is the platform's usual tablet threshold.
        isTablet = config.smallestScreenWidthDp >= 600;
        isPortraitForced = !isTablet && !isTv;
    }

    private DeviceInfo() {
    }
}
