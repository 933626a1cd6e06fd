package lib.android;

import android.content.res.Configuration;
import android.content.res.Resources;

/**
 * What kind of device runs the app, from its configuration: a TV, a tablet (smallest width
 * 600 dp and more) or a phone. isColdStart holds until the main screen first shows.
 */
public final class DeviceInfo {
    public static boolean isTv;
    public static boolean isTablet;
    public static boolean isPhone;
    public static boolean isColdStart = true;

    static {
        // Read once at class load; later configuration changes aren't seen.
        Configuration configuration = Resources.getSystem().getConfiguration();
        isTv = (configuration.uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
        // A TV never counts as a tablet, so exactly one of the three flags is true.
        isTablet = !isTv && configuration.smallestScreenWidthDp >= 600;
        isPhone = !isTv && !isTablet;
    }

    private DeviceInfo() {
    }
}
