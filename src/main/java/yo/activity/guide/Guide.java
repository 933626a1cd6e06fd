package yo.activity.guide;

/**
 * A guide that leads the user through part of the app; a forced one runs even when the user
 * saw it.
 */
public abstract class Guide {
    public boolean isForced;
    protected final GuideController controller;

    protected Guide(GuideController controller) {
        this.controller = controller;
    }

    protected abstract void doStart();

    /**
     * Package-private: only GuideController starts a guide, after making it current.
     */
    final void start() {
        doStart();
    }

    /**
     * Subclasses call this when done; the controller clears it only while it is current.
     */
    protected void finish() {
        controller.onGuideFinish(this);
    }
}
