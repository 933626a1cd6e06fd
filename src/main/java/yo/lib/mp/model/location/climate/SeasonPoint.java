/*
 * Pairs a time with a season id; the copy constructor duplicates both fields, and toString gives a
 * short date-and-season text.
 */
package yo.lib.mp.model.location.climate;

import rs.lib.mp.time.TimeFormat;
import rs.lib.mp.time.TimeUtil;

public final class SeasonPoint {
    private long time;
    private String seasonId;

    public SeasonPoint(SeasonPoint item) {
        this.time = item.time;
        this.seasonId = item.seasonId;
    }

    /**
     * Builds month.day text; the result of TimeUtil.getMonth is raised by one before formatting,
     * and the day is used as returned.
     */
    private String formatMonthDay(long time) {
        return TimeFormat.formatNumber(TimeUtil.getMonth(time) + 1) + "." + TimeFormat.formatNumber(TimeUtil.getDay(time));
    }

    public final long getTime() {
        return this.time;
    }

    public final String getSeasonId() {
        return this.seasonId;
    }

    @Override
    public final String toString() {
        StringBuilder stringBuilder = new StringBuilder();
        // A time of 0 is treated as unset, so only the season id is printed; otherwise the
        // month.day text and a colon come before it.
        stringBuilder.append(this.time != 0 ? this.formatMonthDay(this.time) + ":" : "");
        stringBuilder.append(this.seasonId);
        return stringBuilder.toString();
    }

    public SeasonPoint(long time, String seasonId) {
        this.time = time;
        this.seasonId = seasonId;
    }
}
