package rs.lib.mp.astro;

import rs.lib.mp.geo.GeoPoint;
import rs.lib.mp.time.TimeUtil;

/**
 * When the sun or the moon rises and sets on a local day at a place. Kinds: "sunRiseSet" (the
 * sun's upper edge at the horizon, with refraction), "humanDark" (the end and start of civil
 * twilight, the sun 6 degrees below the horizon) and "moonRiseSet". Times are GMT; 0 when the
 * body does not rise or set that day.
 */
public final class RiseSetTime {
    /**
     * A 10-minute sampling step, so 144 steps cover the day.
     */
    private static final long STEP = 10 * 60000L;
    public final String kind;
    public long rise;
    public long set;
    private final float timeZone;

    /**
     * @param time a GMT time within the local day
     * @param timeZone the local time zone in hours
     */
    public RiseSetTime(GeoPoint point, long time, float timeZone, String kind) {
        this.kind = kind;
        this.timeZone = timeZone;
        // The local day starts at local midnight, converted back to GMT.
        long start = TimeUtil.toGmt(TimeUtil.setHour(TimeUtil.toLocal(time, timeZone), 0f), timeZone);
        double before = height(point, start);
        // A sign change between two samples brackets a crossing. Only the first rise and the first
        // set of the day are kept.
        for (long t = start + STEP; t <= start + TimeUtil.DAY_MS; t += STEP) {
            double after = height(point, t);
            if ((before < 0) != (after < 0)) {
                // The bracket is then narrowed to within a second.
                long crossing = refine(point, t - STEP, t, after >= 0);
                if (after >= 0 && rise == 0) {
                    rise = crossing;
                } else if (after < 0 && set == 0) {
                    set = crossing;
                }
            }
            before = after;
        }
    }

    /**
     * Altitude above the altitude that counts as the horizon for this kind.
     */
    private double height(GeoPoint point, long gmt) {
        double d = Ephemeris.days(gmt);
        if ("moonRiseSet".equals(kind)) {
            double[] moon = Ephemeris.moonEcliptic(d);
            // The horizontal parallax, taken from the earth's radius of 6378.14 km over the moon's
            // distance.
            double parallax = Math.toDegrees(Math.asin(6378.14 / moon[2]));
            // The altitude is geocentric, so the horizon is shifted by parallax less refraction
            // and semidiameter.
            return Ephemeris.altitude(d, moon[0], moon[1], point.getLatitude(), point.getLongitude())
                    - (0.7275 * parallax - 0.5667);
        }
        // -0.8333 is the refraction plus the sun's semidiameter, which puts the upper edge at the
        // horizon.
        double horizon = "humanDark".equals(kind) ? -6 : -0.8333;
        return Ephemeris.altitude(d, Ephemeris.sunLongitude(d), 0, point.getLatitude(), point.getLongitude()) - horizon;
    }

    private long refine(GeoPoint point, long a, long b, boolean rising) {
        // Bisection keeps a on the side before the crossing and b on the side after it. About ten
        // halvings take the 600000 ms bracket under 1000 ms. The returned b lies at most a second
        // after the crossing.
        while (b - a > 1000) {
            long m = (a + b) / 2;
            if ((height(point, m) >= 0) == rising) {
                b = m;
            } else {
                a = m;
            }
        }
        return b;
    }

    private String local(long gmt) {
        return gmt == 0 ? "none" : TimeUtil.formatTime(TimeUtil.toLocal(gmt, timeZone));
    }

    @Override
    public String toString() {
        return kind + ": rise " + local(rise) + ", set " + local(set);
    }
}
