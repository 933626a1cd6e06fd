/*
 * Keeps an ordered list of children whose order sets both drawing, first to last so later children
 * cover earlier ones, and hit testing, last to first. Adding a child takes it from its old parent
 * and hands it this container's stage; removing it detaches it from both. Rendering wraps the
 * children in an optional clip, and dispose cascades to them.
 */
package rs.lib.mp.display;

import java.util.ArrayList;
import java.util.List;

import rs.lib.gl.GlRenderer;

/**
 * A display object with children, drawn and hit in order: the last child is on top. A clip rect,
 * in its own coordinates, hides and makes untouchable what falls outside it.
 */
public class Container extends DisplayObject {
    private final ArrayList<DisplayObject> children = new ArrayList<>();
    private Rectangle clipRect;

    public List<DisplayObject> getChildren() {
        return children;
    }

    public void addChild(DisplayObject child) {
        addChildAt(child, children.size());
    }

    public void addChildAt(DisplayObject child, int index) {
        // A child has at most one parent, so it leaves the old one first; re-adding to this same
        // container removes it, then inserts it at the index counted without it.
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(index, child);
        child.parent = this;
        // The child takes this container's stage, null when off stage, and passes it down its own
        // subtree through onStageChange.
        child.setStage(getStage());
        child.onWorldVisibilityChange();
        invalidate();
    }

    public void removeChild(DisplayObject child) {
        // A child that is not in the list is ignored, and its parent and stage stay as they were.
        if (!children.remove(child)) return;
        child.parent = null;
        child.setStage(null);
        invalidate();
    }

    public DisplayObject getChildByNameOrNull(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.name)) return child;
        }
        return null;
    }

    public Rectangle getClipRect() {
        return clipRect;
    }

    public void setClipRect(Rectangle clipRect) {
        this.clipRect = clipRect;
        requestRender();
    }

    @Override
    protected void onStageChange(Stage stage) {
        // Iterates over a copy so a callback that adds or removes children cannot break the loop.
        for (DisplayObject child : new ArrayList<>(children)) {
            child.setStage(stage);
        }
    }

    @Override
    protected void onWorldVisibilityChange() {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.onWorldVisibilityChange();
        }
    }

    @Override
    public DisplayObject hitTest(float globalX, float globalY) {
        if (!isVisible()) return null;
        if (clipRect != null) {
            Point local = globalToLocal(new Point(globalX, globalY), new Point());
            // A point outside the clip misses the whole subtree, this container included.
            if (!clipRect.contains(local.x, local.y)) return null;
        }
        // Walks from the last child down, so the topmost child wins; the container itself is
        // tested only when no child is hit.
        for (int i = children.size() - 1; i >= 0; i--) {
            DisplayObject hit = children.get(i).hitTest(globalX, globalY);
            if (hit != null) return hit;
        }
        return super.hitTest(globalX, globalY);
    }

    @Override
    public void validate() {
        for (DisplayObject child : new ArrayList<>(children)) {
            child.validate();
        }
    }

    @Override
    void renderChildren(GlRenderer renderer, float[] matrix) {
        if (clipRect != null) {
            // Pushed before and popped after the children, so the clip covers only this subtree.
            renderer.pushClip(globalBounds(matrix, clipRect));
        }
        for (DisplayObject child : new ArrayList<>(children)) {
            child.render(renderer, matrix, worldAlpha, worldColorTransform);
        }
        if (clipRect != null) {
            renderer.popClip();
        }
    }

    /**
     * Maps the rect's four corners through the affine matrix and returns their axis-aligned
     * bounds. Example: r (0, 0, 10, 10) under a 90 degree rotation {0, 1, -1, 0, 0, 0} gives
     * corners with x 0, 0, -10, -10 and y 0, 10, 0, 10, so the bounds are (-10, 0, 10, 10).
     */
    private static Rectangle globalBounds(float[] m, Rectangle r) {
        float[] xs = new float[4];
        float[] ys = new float[4];
        for (int i = 0; i < 4; i++) {
            float px = i % 2 == 0 ? r.x : r.getRight();
            float py = i < 2 ? r.y : r.getBottom();
            xs[i] = m[0] * px + m[2] * py + m[4];
            ys[i] = m[1] * px + m[3] * py + m[5];
        }
        float left = Math.min(Math.min(xs[0], xs[1]), Math.min(xs[2], xs[3]));
        float top = Math.min(Math.min(ys[0], ys[1]), Math.min(ys[2], ys[3]));
        float right = Math.max(Math.max(xs[0], xs[1]), Math.max(xs[2], xs[3]));
        float bottom = Math.max(Math.max(ys[0], ys[1]), Math.max(ys[2], ys[3]));
        return new Rectangle(left, top, right - left, bottom - top);
    }

    /**
     * Disposes the children too.
     */
    @Override
    public void dispose() {
        // A second dispose returns at once, so the children are not disposed twice through this
        // container.
        if (isDisposed()) return;
        // Runs while the children are still attached and not yet disposed.
        doBeforeChildrenDispose();
        for (DisplayObject child : new ArrayList<>(children)) {
            child.dispose();
        }
        super.dispose();
    }

    protected void doBeforeChildrenDispose() {
    }
}
