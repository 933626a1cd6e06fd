package yo.host;

/**
 * What runs once the app has loaded: the daily purge of unused app data.
 */
final class StartupTasks {
    void run() {
        // A new purger is made on each run, so nothing is kept between runs.
        new AppdataPurger().onPurgeTime();
    }
}
