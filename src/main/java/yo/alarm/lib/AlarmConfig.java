package yo.alarm.lib;

/**
 * Whether the alarm clock is part of this build.
 */
public final class AlarmConfig {
    /**
     * False by default, so the alarm clock is off until set.
     */
    public static boolean enabled;

    private AlarmConfig() {
    }
}
