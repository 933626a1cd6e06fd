package rs.lib.mp.astro;

import rs.lib.mp.geo.GeoPoint;

/**
 * The moon's phase at a time, from the moon's elongation from the sun. The phase is the same
 * for every place on the earth.
 */
public final class MoonCalculator {
    private long time;

    /**
     * A GMT time.
     */
    public void setTime(long time) {
        this.time = time;
    }

    public MoonPhase getPhase(GeoPoint point) {
        double d = Ephemeris.days(time);
        // The moon's longitude minus the sun's is the angle that sets the phase.
        double elongation = Ephemeris.moonEcliptic(d)[0] - Ephemeris.sunLongitude(d);
        MoonPhase phase = new MoonPhase();
        // Brought into 0..1. Example: an elongation of -90 gives 270, which is 0.75, the last
        // quarter.
        phase.phase = (((elongation % 360) + 360) % 360) / 360;
        // Growing runs from new moon up to full moon.
        phase.growing = phase.phase < 0.5;
        return phase;
    }
}
