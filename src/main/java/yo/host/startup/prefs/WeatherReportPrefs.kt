package yo.host.startup.prefs

/**
 * The user's weather reports.
 */
class WeatherReportPrefs {
    /**
     * Read on each access, so a new report is counted without a restart.
     */
    companion object {
        /**
         * How many reports the user sent before.
         */
        val count: Long get() = Prefs.getLong("weather_report_count", 0L)
    }
}
