/*
 * Change flags for a moment model, one per aspect plus a location delta. MomentDay sets day when
 * it invalidates, and toString prints the boolean flags but omits location.
 */
package yo.lib.model.location.moment;

import yo.lib.mp.model.location.LocationDelta;

public final class MomentModelDelta {
    public boolean all;
    public boolean astro;
    public boolean day;
    public LocationDelta location;
    public boolean moment;
    public boolean weather;

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder();
        text.append("all=" + this.all);
        text.append("\nweather=" + this.weather);
        text.append("\nmoment=" + this.moment);
        text.append("\nastro=" + this.astro);
        text.append("\nday=" + this.day);
        return text.toString();
    }
}
