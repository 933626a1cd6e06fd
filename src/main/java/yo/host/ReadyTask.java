package yo.host;

/**
 * Posted at the end of the load: the background work starts once the app is ready.
 */
final class ReadyTask implements Runnable {
    private final AppHost host;

    ReadyTask(AppHost host) {
        this.host = host;
    }

    @Override
    public void run() {
        // The host given at construction is used, not the one AppHost.getInstance() returns when
        // this runs.
        host.runRefreshWork();
    }
}
