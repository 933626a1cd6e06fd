package kit.core;

/**
 * Touch constants of the stage.
 */
public final class Constants {
    /**
     * How far in pixels a finger moves before its touch counts as a drag.
     */
    public static int dragThreshold = 12;
    /**
     * Pixels of horizontal drag that move the stage's time by 5 hours.
     */
    public static float timeScale = 1000f;

    /**
     * The class holds only static fields. The private constructor stops instances.
     */
    private Constants() {
    }
}
