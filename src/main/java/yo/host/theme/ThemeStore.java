/*
 * Builds a ThemeManager whose dark flag comes from the "theme_dark" preference, light when never
 * set.
 */
package yo.host.theme;

import base.android.theme.ThemeManager;
import yo.host.startup.prefs.Prefs;

/**
 * Makes the theme the user chose.
 */
public final class ThemeStore {
    public ThemeManager create() {
        ThemeManager manager = new ThemeManager();
        manager.dark = Prefs.getBoolean("theme_dark", false);
        return manager;
    }
}
