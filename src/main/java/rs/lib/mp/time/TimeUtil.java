package rs.lib.mp.time;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Time in milliseconds since the epoch. 0 stands for "no time". A local time is the GMT time
 * shifted by the time zone offset in hours, so its calendar fields are read in UTC.
 */
public final class TimeUtil {
    public static final long DAY_MS = 86400000L;
    public static final long HOUR_MS = 3600000L;
    private static final String TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm:ss'Z'";

    private TimeUtil() {
    }

    private static String localeId;

    /**
     * The locale times are formatted for, null for the system's.
     */
    public static void setLocaleId(String id) {
        localeId = id;
    }

    public static String getLocaleId() {
        return localeId;
    }

    public static long now() {
        return System.currentTimeMillis();
    }

    public static long currentTimeMillis() {
        return now();
    }

    public static long currentTimeGmt() {
        return now();
    }

    /**
     * Three names for the same test, whether the time is 0.
     */
    public static boolean isUndefined(long time) {
        return time == 0L;
    }

    public static boolean isUnset(long time) {
        return time == 0L;
    }

    public static boolean isNaN(long time) {
        return time == 0L;
    }

    public static long getLocalNow(float timeZone) {
        return toLocal(now(), timeZone);
    }

    public static long getLocalTime(float timeZone) {
        return getLocalNow(timeZone);
    }

    public static long toLocal(long gmt, float timeZone) {
        // Fractional zones work: 5.5 adds 19800000 ms (5 h 30 min); the cast drops any fraction of
        // a millisecond.
        return gmt + (long) (HOUR_MS * timeZone);
    }

    public static long toGmt(long local, float timeZone) {
        // The inverse of toLocal for the same time zone.
        return local - (long) (HOUR_MS * timeZone);
    }

    /**
     * Moves a time by the given hours.
     */
    public static long shift(long time, float hours) {
        return time + (long) (HOUR_MS * hours);
    }

    /**
     * The start (00:00) of the day of a time.
     */
    public static long dayOf(long time) {
        // floorDiv keeps times before the epoch in their own day: -1 ms gives -86400000, not 0.
        return Math.floorDiv(time, DAY_MS) * DAY_MS;
    }

    /**
     * Whole days from the day of b to the day of a.
     */
    public static long diff(long a, long b) {
        // Both are day starts, so the division is exact. Example: from 23:00 of day 1 to 01:00 of
        // day 2 gives 1, though only two hours pass.
        return (dayOf(a) - dayOf(b)) / DAY_MS;
    }

    /**
     * Whole days between two times, whichever comes first.
     */
    public static long daysBetween(long a, long b) {
        // Example: diff(a, b) of -2 gives 2.
        return Math.abs(diff(a, b));
    }

    /**
     * The same day at the given hour, 13.5 meaning 13:30.
     */
    public static long setHour(long time, float hour) {
        // Hours past 24 run into the next day: 25 gives 01:00 of the next day.
        return dayOf(time) + (long) (HOUR_MS * hour);
    }

    private static Calendar utc(long time) {
        // Local times are shifted already, so their fields are read in UTC, never in the device's
        // zone.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        calendar.setTimeInMillis(time);
        return calendar;
    }

    /**
     * The month, 0 for January.
     */
    public static int getMonth(long time) {
        return utc(time).get(Calendar.MONTH);
    }

    public static int getDay(long time) {
        return utc(time).get(Calendar.DAY_OF_MONTH);
    }

    /**
     * The day of the week, 0 for Sunday.
     */
    public static int getWeekDay(long time) {
        // Calendar counts Sunday as 1, so 1 is taken off.
        return utc(time).get(Calendar.DAY_OF_WEEK) - 1;
    }

    private static SimpleDateFormat timestampFormat() {
        // SimpleDateFormat is not thread-safe, so each call makes its own.
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_FORMAT, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }

    /**
     * An ISO 8601 UTC timestamp such as 2024-03-01T12:00:00Z; no time gives null.
     */
    public static String formatTimestamp(long time) {
        return isUndefined(time) ? null : timestampFormat().format(time);
    }

    /**
     * Reads what {@link #formatTimestamp} writes; null or unreadable text gives 0.
     */
    public static long parseTimestamp(String text) {
        if (text == null) {
            return 0L;
        }
        try {
            // Text after a valid timestamp is ignored, as parse reads from the start only. The
            // epoch itself parses to 0, the same as unreadable text.
            return timestampFormat().parse(text).getTime();
        } catch (ParseException e) {
            return 0L;
        }
    }

    /**
     * A readable UTC time for logs.
     */
    public static String formatTime(long time) {
        if (isUndefined(time)) {
            return "undefined";
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(time);
    }
}
