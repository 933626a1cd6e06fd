package app.styles;

/**
 * The main screen's controller as the screen starts and stops it: start() and stop() run on its
 * GL thread, through StartAction and StopAction.
 */
public interface MainPresenter {
    /**
     * Runs on the GL thread, so it must not touch Android views directly.
     */
    void start();

    void stop();
}
