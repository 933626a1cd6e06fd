/*
 * Holds the activity class in a static field: register() overwrites it, and getActivityClass()
 * returns null before any registration.
 */
package yo.alarm.lib;

/**
 * The activity an alarm opens.
 */
public final class AlarmRegistry {
    private static Class<?> activityClass;

    private AlarmRegistry() {
    }

    public static void register(Class<?> activity) {
        activityClass = activity;
    }

    public static Class<?> getActivityClass() {
        return activityClass;
    }
}
