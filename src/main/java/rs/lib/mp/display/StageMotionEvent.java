package rs.lib.mp.display;

/**
 * A touch that the stage hands to its motion listeners; a listener marks it consumed to keep
 * the ones after it from acting on it.
 */
public class StageMotionEvent extends TouchEvent {
    /**
     * Keeps the given platform event itself, not a copy.
     */
    public StageMotionEvent(android.view.MotionEvent event, long time) {
        super(event, time);
    }
}
