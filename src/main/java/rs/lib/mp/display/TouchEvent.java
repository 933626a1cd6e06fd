package rs.lib.mp.display;

/**
 * A touch as the surface received it: the platform event and when it arrived. Coordinates are
 * the surface's, which are the stage's.
 */
public class TouchEvent extends rs.lib.mp.event.Event {
    private final android.view.MotionEvent event;
    public final long time;

    public TouchEvent(android.view.MotionEvent event, long time) {
        // Every touch event has the type "touch", whatever its action.
        super("touch");
        this.event = event;
        this.time = time;
    }

    public android.view.MotionEvent getMotionEvent() {
        return event;
    }

    /**
     * The action without its pointer index, such as MotionEvent.ACTION_POINTER_UP.
     */
    public int getAction() {
        return event.getActionMasked();
    }

    public int getActionIndex() {
        return event.getActionIndex();
    }

    public float getX() {
        // The pointer the action is about. For a move this is pointer index 0.
        return event.getX(event.getActionIndex());
    }

    public float getY() {
        return event.getY(event.getActionIndex());
    }

    /**
     * The index runs from 0 to getPointerCount() - 1. Pointer indexes can change between events;
     * pointer ids do not.
     */
    public float getX(int pointerIndex) {
        return event.getX(pointerIndex);
    }

    public float getY(int pointerIndex) {
        return event.getY(pointerIndex);
    }

    public int getPointerId(int pointerIndex) {
        return event.getPointerId(pointerIndex);
    }

    public int findPointerIndex(int pointerId) {
        // Returns -1 when the pointer is not in this event.
        return event.findPointerIndex(pointerId);
    }

    public int getPointerCount() {
        return event.getPointerCount();
    }

    /**
     * The index of the pointer going up, for ACTION_POINTER_UP.
     */
    public int getPointerUpIndex() {
        // The same value as getActionIndex. It is meaningful only for pointer down and up actions.
        return event.getActionIndex();
    }
}
