package rs.lib.mp.astro;

/**
 * Positions of the sun and the moon, after the low-precision series of Meeus, "Astronomical
 * Algorithms" (sun within 0.01 degree, moon within a few arc minutes). Angles in degrees.
 */
public final class Ephemeris {
    private Ephemeris() {
    }

    /**
     * Days since J2000.0 (2000-01-01 12:00 GMT) of a GMT time in milliseconds.
     */
    static double days(long gmt) {
        // 2440587.5 is the Julian date of the Unix epoch and 2451545.0 that of J2000.0. Example:
        // gmt 0 gives -10957.5 days.
        return gmt / 86400000.0 + 2440587.5 - 2451545.0;
    }

    private static double sin(double deg) {
        return Math.sin(Math.toRadians(deg));
    }

    private static double cos(double deg) {
        return Math.cos(Math.toRadians(deg));
    }

    private static double obliquity(double t) {
        return 23.439291 - 0.0130042 * t;
    }

    /**
     * Apparent ecliptic longitude of the sun.
     */
    static double sunLongitude(double d) {
        // t is in Julian centuries of 36525 days.
        double t = d / 36525;
        double l0 = 280.46646 + 36000.76983 * t;
        double m = 357.52911 + 35999.05029 * t;
        double c = (1.914602 - 0.004817 * t) * sin(m) + 0.019993 * sin(2 * m) + 0.000289 * sin(3 * m);
        // The last two terms turn the true longitude into the apparent one. The result is not
        // brought into 0..360; only its sine and cosine are used.
        return l0 + c - 0.00569 - 0.00478 * sin(125.04 - 1934.136 * t);
    }

    /**
     * Ecliptic longitude, latitude and distance in km of the moon.
     */
    static double[] moonEcliptic(double d) {
        // Only the largest periodic terms are kept. lon and lat are not brought into 0..360.
        double t = d / 36525;
        double l = 218.3164477 + 481267.88123421 * t;
        double e = 297.8501921 + 445267.1114034 * t;
        double m = 357.5291092 + 35999.0502909 * t;
        double mm = 134.9633964 + 477198.8675055 * t;
        double f = 93.2720950 + 483202.0175233 * t;
        double lon = l + 6.288774 * sin(mm) + 1.274027 * sin(2 * e - mm) + 0.658314 * sin(2 * e)
                + 0.213618 * sin(2 * mm) - 0.185116 * sin(m) - 0.114332 * sin(2 * f)
                + 0.058793 * sin(2 * e - 2 * mm) + 0.057066 * sin(2 * e - m - mm) + 0.053322 * sin(2 * e + mm)
                + 0.045758 * sin(2 * e - m) - 0.040923 * sin(m - mm) - 0.034720 * sin(e) - 0.030383 * sin(m + mm);
        double lat = 5.128122 * sin(f) + 0.280602 * sin(mm + f) + 0.277693 * sin(mm - f) + 0.173237 * sin(2 * e - f)
                + 0.055413 * sin(2 * e - mm + f) + 0.046271 * sin(2 * e - mm - f) + 0.032573 * sin(2 * e + f);
        // The mean distance is 385000.56 km, and the cosine terms vary it.
        double dist = 385000.56 - 20905.355 * cos(mm) - 3699.111 * cos(2 * e - mm) - 2955.968 * cos(2 * e)
                - 569.925 * cos(2 * mm);
        return new double[]{lon, lat, dist};
    }

    /**
     * Altitude of the sun's centre above the horizon, seen from a place at a GMT time.
     */
    public static double sunAltitude(rs.lib.mp.geo.GeoPoint point, long gmt) {
        // The sun's ecliptic latitude is taken as 0.
        double d = days(gmt);
        return altitude(d, sunLongitude(d), 0, point.getLatitude(), point.getLongitude());
    }

    /**
     * Altitude of the moon's centre above the horizon (as seen from the earth's centre) and its
     * hour angle (0 to 360, 0 when it culminates, growing westward), seen from a place at a GMT
     * time.
     */
    public static double[] moonPosition(rs.lib.mp.geo.GeoPoint point, long gmt) {
        double d = days(gmt);
        double[] moon = moonEcliptic(d);
        return position(d, moon[0], moon[1], point.getLatitude(), point.getLongitude());
    }

    /**
     * Altitude above the horizon of a body at ecliptic longitude and latitude, seen from a place
     * at a time.
     */
    static double altitude(double d, double lon, double lat, double latitude, double longitude) {
        return position(d, lon, lat, latitude, longitude)[0];
    }

    /**
     * Altitude and hour angle of a body at ecliptic longitude and latitude, seen from a place at
     * a time.
     */
    private static double[] position(double d, double lon, double lat, double latitude, double longitude) {
        double eps = obliquity(d / 36525);
        // atan2 keeps the right ascension in the correct quadrant.
        double ra = Math.toDegrees(Math.atan2(sin(lon) * cos(eps) - Math.tan(Math.toRadians(lat)) * sin(eps), cos(lon)));
        double dec = Math.toDegrees(Math.asin(sin(lat) * cos(eps) + cos(lat) * sin(eps) * sin(lon)));
        // Greenwich sidereal time plus the east longitude, minus the right ascension. Java's %
        // keeps the sign of the dividend, so 360 is added and % applied again. Example: -30 gives
        // 330.
        double hourAngle = ((280.46061837 + 360.98564736629 * d + longitude - ra) % 360 + 360) % 360;
        return new double[]{Math.toDegrees(Math.asin(sin(latitude) * sin(dec) + cos(latitude) * cos(dec) * cos(hourAngle))), hourAngle};
    }
}
