package core.stage.view.debug;

/**
 * Whether the stage draws its debug overlays.
 */
public final class ViewDebug {
    /**
     * Off by default. Only setEnabled changes it.
     */
    private static boolean enabled;

    private ViewDebug() {
    }

    public static void setEnabled(boolean value) {
        enabled = value;
    }

    public static boolean isEnabled() {
        return enabled;
    }
}
