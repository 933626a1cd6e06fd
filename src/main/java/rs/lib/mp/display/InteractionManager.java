package rs.lib.mp.display;

/**
 * Finds what a touch hits and hands the touch to it. The object hit on ACTION_DOWN gets the rest
 * of the gesture, wherever it moves, until ACTION_UP or ACTION_CANCEL.
 */
public class InteractionManager {
    private final Stage stage;
    private DisplayObject target;

    public InteractionManager(Stage stage) {
        this.stage = stage;
    }

    /**
     * The top interactive object at the stage point, or null.
     */
    public DisplayObject hitTest(float x, float y) {
        return stage.hitTest(x, y);
    }

    void process(StageMotionEvent e) {
        int action = e.getAction();
        if (action == android.view.MotionEvent.ACTION_DOWN) {
            // The target is fixed only on ACTION_DOWN. Any other action goes to the object from
            // the down, or to nothing.
            target = hitTest(e.getX(), e.getY());
        }
        DisplayObject touched = target;
        // A target taken off this stage mid-gesture gets nothing more.
        if (touched != null && touched.getStage() == stage) {
            Point p = touched.globalToLocal(new Point(e.getX(), e.getY()), new Point());
            MotionEvent motion = new MotionEvent(e, touched, p.x, p.y);
            // The event climbs from the target through its parents and stops at the first object
            // that consumes it.
            for (DisplayObject o = touched; o != null && !motion.consumed; o = o.parent) {
                o.dispatchMotion(motion);
            }
        }
        // Cleared after dispatch, so the up or cancel still reaches the target.
        if (action == android.view.MotionEvent.ACTION_UP || action == android.view.MotionEvent.ACTION_CANCEL) {
            target = null;
        }
    }
}
