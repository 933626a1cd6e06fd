package app.res.weather.model.data.precipitation;

/**
 * What falls: its type ("rain", "snow", ...; null when unknown) and the chance that it falls, a
 * fraction from 0 to 1, NaN when unknown.
 */
public final class PrecipitationValue {
    public String type;
    public float chance = Float.NaN;

    public boolean hasChance() {
        // NaN never equals itself, so isNaN is the test for an unset chance.
        return !Float.isNaN(chance);
    }
}
