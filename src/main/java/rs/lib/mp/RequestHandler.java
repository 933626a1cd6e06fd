package rs.lib.mp;

/**
 * Something that becomes ready on request: request runs the callback once it is ready.
 */
public interface RequestHandler {
    boolean isReady();

    /**
     * The callback runs once, after isReady would return true.
     */
    void request(Runnable callback);
}
