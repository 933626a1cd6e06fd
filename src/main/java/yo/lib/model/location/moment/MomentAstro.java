package yo.lib.model.location.moment;

import rs.lib.mp.astro.Ephemeris;
import rs.lib.mp.time.TimeUtil;
import yo.lib.mp.model.location.GeoLocationInfo;

/**
 * The sky part of a moment model; the stage's sky reads it.
 */
public final class MomentAstro {
    private final MomentModel model;

    public MomentAstro(MomentModel model) {
        this.model = model;
    }

    /**
     * The sun's altitude above the horizon in degrees at the moment; NaN while the location is
     * unknown.
     */
    public double getSunElevation() {
        GeoLocationInfo info = model.location.getInfo();
        if (info == null) {
            return Double.NaN;
        }
        // The moment holds local time, so it is turned into GMT with the moment's zone in hours
        // first.
        return Ephemeris.sunAltitude(info.getGeoPoint(), TimeUtil.toGmt(model.moment.getTime(), model.moment.getTimeZone()));
    }

    /**
     * The moon's altitude above the horizon and its hour angle in degrees at the moment, as
     * Ephemeris.moonPosition gives them; null while the location is unknown.
     */
    public double[] getMoonPosition() {
        GeoLocationInfo info = model.location.getInfo();
        if (info == null) {
            return null;
        }
        // Callers must handle null.
        return Ephemeris.moonPosition(info.getGeoPoint(), TimeUtil.toGmt(model.moment.getTime(), model.moment.getTimeZone()));
    }
}
