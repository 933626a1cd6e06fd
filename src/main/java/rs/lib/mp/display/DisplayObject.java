package rs.lib.mp.display;

import rs.lib.gl.GlRenderer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.ThreadController;

/**
 * A node of the scene graph. Its transform places it in its parent: translate to (x, y), rotate
 * by rotation radians and scale, all about the pivot. It is on a stage while it or an ancestor is.
 */
public class DisplayObject {
    public String name;
    public Container parent;
    public boolean supportsRtl;

    private float x;
    private float y;
    private float scaleX = 1;
    private float scaleY = 1;
    private float rotation;
    private float pivotX;
    private float pivotY;
    private float alpha = 1;
    private boolean visible = true;
    private boolean interactive;
    protected float width;
    protected float height;
    private Rectangle hitRect;
    private float[] colorTransform;
    private Stage stage;
    private boolean disposed;
    private final Signal<Event> onAddedToStage = new Signal<>();

    /**
     * Alpha and colour transform in effect for the last render: this object's combined with its
     * ancestors'.
     */
    public float worldAlpha = 1;
    public float[] worldColorTransform;

    public float getX() {
        return x;
    }

    public void setX(float x) {
        // Equal values return early, so no frame is requested.
        if (this.x == x) return;
        this.x = x;
        requestRender();
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        if (this.y == y) return;
        this.y = y;
        requestRender();
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleX = scaleX;
        requestRender();
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleY = scaleY;
        requestRender();
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
        requestRender();
    }

    public void setPivotX(float pivotX) {
        this.pivotX = pivotX;
    }

    public void setPivotY(float pivotY) {
        this.pivotY = pivotY;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
        requestRender();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        if (this.visible == visible) return;
        this.visible = visible;
        onWorldVisibilityChange();
        requestRender();
    }

    /**
     * Visible with all its ancestors, up to the stage: an object outside the stage's tree shows
     * nowhere, even if it knows the stage.
     */
    public boolean isWorldVisible() {
        // The walk ends at the root. The object counts as visible only if that root is its stage.
        for (DisplayObject o = this; ; o = o.parent) {
            if (!o.visible) return false;
            if (o.parent == null) return o == stage;
        }
    }

    public boolean isInteractive() {
        return interactive;
    }

    public void setInteractive(boolean interactive) {
        this.interactive = interactive;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        setSize(width, height);
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        setSize(width, height);
    }

    public void setSize(float width, float height) {
        // Float.compare counts NaN as equal to NaN, and 0 as different from -0.
        if (Float.compare(this.width, width) == 0 && Float.compare(this.height, height) == 0) return;
        this.width = width;
        this.height = height;
        // Subclasses see the new size before the frame is requested.
        doSizeChange();
        invalidate();
    }

    protected void doSizeChange() {
    }

    public Rectangle getHitRect() {
        return hitRect;
    }

    public void setHitRect(Rectangle hitRect) {
        this.hitRect = hitRect;
    }

    public Stage getStage() {
        return stage;
    }

    public Signal<Event> getOnAddedToStage() {
        return onAddedToStage;
    }

    /**
     * Puts this object and its children on the stage, or takes them off it with null.
     */
    public void setStage(Stage stage) {
        // Setting the same stage again fires no callbacks.
        if (this.stage == stage) return;
        if (this.stage != null) {
            // Runs while the old stage is still set.
            doStageRemoved();
        }
        this.stage = stage;
        // Children get the new stage before this object's doStageAdded and addedToStage event, so
        // they are already on stage when those fire.
        onStageChange(stage);
        if (stage != null) {
            doStageAdded();
            onAddedToStage.dispatch(new Event("addedToStage"));
        }
        onWorldVisibilityChange();
    }

    protected void onStageChange(Stage stage) {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    protected void onWorldVisibilityChange() {
    }

    public ThreadController getThreadController() {
        // Null while the object is off stage.
        return stage == null ? null : stage.getThreadController();
    }

    public GlRenderer getRenderer() {
        return stage == null ? null : stage.getRenderer();
    }

    /**
     * Asks for a new frame; containers also lay out again before it.
     */
    public void invalidate() {
        requestRender();
    }

    protected void requestRender() {
        GlRenderer renderer = getRenderer();
        // Off stage there is no renderer, and the request is dropped.
        if (renderer != null) {
            renderer.requestRender();
        }
    }

    // colour transform: 4 multipliers (r, g, b, a), then 4 offsets added after multiplying

    public float[] getColorTransform() {
        return colorTransform;
    }

    /**
     * The colour transform to fill in, made the identity on first request; applyColorTransform()
     * makes the change show.
     */
    public float[] requestColorTransform() {
        if (colorTransform == null) {
            colorTransform = rs.lib.mp.color.ColorTransformUtil.create();
        }
        return colorTransform;
    }

    public void applyColorTransform() {
        requestRender();
    }

    public void setColorTransform(float[] transform) {
        if (transform == null) {
            colorTransform = null;
        } else {
            // The values are copied into this object's own array, so later changes to the argument
            // have no effect.
            System.arraycopy(transform, 0, requestColorTransform(), 0, 8);
        }
        applyColorTransform();
    }

    /**
     * The colour transform of the parent applied after the child's; null for none.
     */
    public static float[] concatColorTransform(float[] parent, float[] child) {
        // When one side is null, the other array is returned itself, not a copy.
        if (parent == null) return child;
        if (child == null) return parent;
        float[] out = new float[8];
        for (int i = 0; i < 4; i++) {
            out[i] = parent[i] * child[i];
            // The child's offset is scaled by the parent's multiplier, then the parent's offset is
            // added. Example: child offset 10, parent multiplier 0.5 and offset 20 give 25.
            out[i + 4] = child[i + 4] * parent[i] + parent[i + 4];
        }
        return out;
    }

    // transforms: an affine matrix is {a, b, c, d, tx, ty}, mapping (x, y) to
    // (a x + c y + tx, b x + d y + ty)

    public float[] getLocalMatrix() {
        float cos = (float) Math.cos(rotation);
        float sin = (float) Math.sin(rotation);
        float a = cos * scaleX;
        float b = sin * scaleX;
        float c = -sin * scaleY;
        float d = cos * scaleY;
        // The translation subtracts the transformed pivot, so the pivot lands on (x, y). Example:
        // scale 2, no rotation, pivotX 5 and x 100 give tx 90, and 5 * 2 + 90 = 100.
        return new float[]{a, b, c, d, x - (a * pivotX + c * pivotY), y - (b * pivotX + d * pivotY)};
    }

    /**
     * Returns p after l: a point is mapped by l first, then by p.
     */
    public static float[] concat(float[] p, float[] l) {
        return new float[]{
                p[0] * l[0] + p[2] * l[1],
                p[1] * l[0] + p[3] * l[1],
                p[0] * l[2] + p[2] * l[3],
                p[1] * l[2] + p[3] * l[3],
                p[0] * l[4] + p[2] * l[5] + p[4],
                p[1] * l[4] + p[3] * l[5] + p[5]};
    }

    /**
     * Maps this object's coordinates to the stage's (the root's, off stage).
     */
    public float[] getWorldMatrix() {
        float[] local = getLocalMatrix();
        return parent == null ? local : concat(parent.getWorldMatrix(), local);
    }

    public Point localToGlobal(Point p) {
        return localToGlobal(p, new Point());
    }

    public Point localToGlobal(Point p, Point out) {
        float[] m = getWorldMatrix();
        return out.set(m[0] * p.x + m[2] * p.y + m[4], m[1] * p.x + m[3] * p.y + m[5]);
    }

    public Point globalToLocal(Point p, Point out) {
        float[] m = getWorldMatrix();
        // det is 0 when a scale is 0, and the result is then not finite.
        float det = m[0] * m[3] - m[1] * m[2];
        float dx = p.x - m[4];
        float dy = p.y - m[5];
        return out.set((m[3] * dx - m[2] * dy) / det, (m[0] * dy - m[1] * dx) / det);
    }

    /**
     * The interactive object under the stage point, or null. An object is hit inside its hit rect,
     * else inside its size.
     */
    public DisplayObject hitTest(float globalX, float globalY) {
        // A hidden or non-interactive object is never hit itself. Containers still test their
        // children.
        if (!visible || !interactive) return null;
        Point local = globalToLocal(new Point(globalX, globalY), new Point());
        // Without a hit rect, the area is (0, 0) to the object's width and height.
        Rectangle rect = hitRect != null ? hitRect : new Rectangle(0, 0, getWidth(), getHeight());
        return rect.contains(local.x, local.y) ? this : null;
    }

    /**
     * A touch on this object, or on a child that left it unconsumed.
     */
    protected void doMotion(MotionEvent e) {
    }

    void dispatchMotion(MotionEvent e) {
        doMotion(e);
    }

    /**
     * Lays out what was invalidated, before a frame is drawn.
     */
    public void validate() {
    }

    /**
     * Draws this object; the transform maps its coordinates to clip space (a 4x4 column-major
     * matrix).
     */
    public void doRender(float[] transform) {
    }

    void render(GlRenderer renderer, float[] parentMatrix, float parentAlpha, float[] parentColorTransform) {
        // A hidden object draws none of its children either.
        if (!visible) return;
        float[] m = concat(parentMatrix, getLocalMatrix());
        // The world values are set before doRender, which reads them.
        worldAlpha = parentAlpha * alpha;
        worldColorTransform = concatColorTransform(parentColorTransform, colorTransform);
        doRender(renderer.toClipSpace(m));
        // Children get this object's combined matrix as their parent matrix.
        renderChildren(renderer, m);
    }

    void renderChildren(GlRenderer renderer, float[] matrix) {
    }

    public boolean isDisposed() {
        return disposed;
    }

    public void dispose() {
        // Disposing twice runs doDispose only once.
        if (disposed) return;
        disposed = true;
        doDispose();
    }

    protected void doDispose() {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + (name != null ? " " + name : "");
    }
}
