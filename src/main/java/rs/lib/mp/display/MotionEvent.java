package rs.lib.mp.display;

/**
 * A touch as a display object gets it: the stage's action at a point in the object's own
 * coordinates of the object touched. It goes from that object up through its parents until one consumes it.
 */
public class MotionEvent {
    public final StageMotionEvent stageEvent;
    public final DisplayObject target;
    public boolean consumed;
    /**
     * These are in the touched target's coordinates, even when a parent handles the event.
     */
    private final float x;
    private final float y;

    public MotionEvent(StageMotionEvent stageEvent, DisplayObject target, float x, float y) {
        this.stageEvent = stageEvent;
        this.target = target;
        this.x = x;
        this.y = y;
    }

    public int getAction() {
        return stageEvent.getAction();
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
