package rs.lib.mp;

/**
 * Something loaded once in the background: whenReady runs the callback when it is ready, at once
 * when it already is.
 */
public abstract class Preloader {
    /**
     * True once loading has finished and whenReady would run at once.
     */
    public abstract boolean isReady();

    public abstract void whenReady(Runnable onReady);
}
