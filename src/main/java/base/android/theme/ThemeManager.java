package base.android.theme;

/**
 * The app's colour theme: dark or light.
 */
public final class ThemeManager {
    /**
     * It starts false, the light theme, until something sets it.
     */
    public boolean dark;
}
