package yo.lib.gl.stage.landscape;

import rs.lib.animator.Animator;
import rs.lib.mp.display.Container;
import rs.lib.mp.display.Point;
import rs.lib.mp.display.Stage;
import yo.lib.gl.stage.sky.model.SkyModel;

/**
 * What a landscape shows. Its content holds the land (a picture fitted to the viewport's width)
 * or, without land, fills the viewport; the transform pans and zooms the content, never beyond
 * its edges. The user's transform is kept in the landscape's info for each orientation.
 */
public class LandscapeView extends Container {
    /**
     * Pixels the content shifts per unit of parallax rotation.
     */
    private static final float PARALLAX_SHIFT = 10;
    /**
     * Zoom is kept between 1 and this value.
     */
    private static final float MAX_ZOOM = 4;

    public final Container content = new Container();
    public LandPart land;
    /**
     * The transform the view starts with; null while the view can't be transformed.
     */
    public LandscapeTransform defaultTransform;
    private final Landscape landscape;
    private final SkyModel skyModel;
    private final LandscapeTransform transform = new LandscapeTransform();
    /**
     * View pixels per land pixel. A 2160-pixel-wide land in a 1080-pixel view gives 0.5.
     */
    private float landScale = 1;
    private float parallaxX;
    private float parallaxY;
    private Animator transformAnimator;

    public LandscapeView(Landscape landscape) {
        this.landscape = landscape;
        skyModel = new SkyModel(this, landscape.getYostage().getStageModel());
        addChild(content);
    }

    public Landscape getLandscape() {
        return landscape;
    }

    public LandscapeInfo getInfo() {
        return landscape.info;
    }

    public SkyModel getSkyModel() {
        return skyModel;
    }

    void attach() {
        skyModel.attach();
        if (land != null) land.attach(this);
    }

    void detach() {
        if (land != null) land.detach();
        skyModel.detach();
    }

    /**
     * Fits the land to the width, or fills the viewport without land; a new width takes the
     * transform the user left for the stage's orientation.
     */
    void layout(int width, int height) {
        if (land == null) {
            setSize(width, height);
            return;
        }
        float scale = width / (float) land.getWidth();
        // The scale depends only on the width, so a height-only change keeps the user's transform.
        if (defaultTransform != null && scale == landScale) return;
        landScale = scale;
        // The height follows the land's aspect. A 2000x1000 land at width 1080 gives 540.
        setSize(width, land.getHeight() * landScale);
        defaultTransform = new LandscapeTransform();
        Stage stage = getStage();
        LandscapeInfo info = getInfo();
        LandscapeTransform stored = info == null ? null
                : info.getOrientationInfo(stage == null || stage.isPortrait() ? 1 : 2).transform;
        assignTransform(stored != null ? stored : defaultTransform);
    }

    /**
     * Land pixels per unit of the manifest's levels: the manifests of photo landscapes give them
     * in pixels.
     */
    public float getVectorScale() {
        return 1;
    }

    public boolean isReadyToTransform() {
        // The width is 0 until the first layout with land.
        return land != null && getWidth() > 0;
    }

    public boolean isOwnParallaxAnimation() {
        return false;
    }

    public void setParallaxRotation(float x, float y) {
        parallaxX = x;
        parallaxY = y;
        applyTransform();
    }

    /**
     * The live transform, or null while the view can't be transformed.
     */
    public LandscapeTransform getTransform() {
        return isReadyToTransform() ? transform : null;
    }

    public void assignTransform(LandscapeTransform value) {
        transform.assign(value);
        applyTransform();
    }

    /**
     * Moves to the transform, its scale changing by speed per millisecond.
     */
    public void animateTransform(LandscapeTransform target, float speed) {
        // Cancelling first keeps two animators from moving the transform at once.
        if (transformAnimator != null) transformAnimator.cancel();
        LandscapeTransform from = new LandscapeTransform(transform);
        LandscapeTransform to = new LandscapeTransform(target);
        // Only the scale sets the duration, with 1 ms at least. Going from 1 to 3 at 0.01 takes
        // 200 ms; a pure pan takes 1 ms.
        float duration = Math.max(1, Math.abs(to.scale - from.scale) / speed);
        transformAnimator = new Animator() {
            @Override
            protected void doStep(long elapsedMs) {
                float t = Math.min(1, elapsedMs / duration);
                transform.scale = from.scale + (to.scale - from.scale) * t;
                transform.x = from.x + (to.x - from.x) * t;
                transform.y = from.y + (to.y - from.y) * t;
                applyTransform();
                // The last step is applied at t = 1 before the animator finishes.
                if (t == 1) finish();
            }
        };
        transformAnimator.start();
    }

    public void shiftPan(float dx, float dy) {
        transform.x += dx;
        transform.y += dy;
        applyTransform();
    }

    public float getZoom() {
        return transform.scale;
    }

    /**
     * Zooms about the stage point (focusX, focusY), which stays where it is.
     */
    public void setZoom(float zoom, float focusX, float focusY) {
        // The focus is taken in the view's own coordinates, the same as transform.x and y.
        Point focus = globalToLocal(new Point(focusX, focusY), new Point());
        // The zoom is clamped before k is found, so the focus stays put even when the request is
        // out of range. At x 0 and scale 1, zooming to 2 about x 100 gives x -100.
        float k = Math.max(1, Math.min(MAX_ZOOM, zoom)) / transform.scale;
        transform.x = focus.x - (focus.x - transform.x) * k;
        transform.y = focus.y - (focus.y - transform.y) * k;
        transform.scale *= k;
        applyTransform();
    }

    private void applyTransform() {
        // Every change passes through here, so shiftPan and assignTransform can't leave the range
        // either.
        transform.scale = Math.max(1, Math.min(MAX_ZOOM, transform.scale));
        // x stays within [width*(1-scale), 0], so the content's edges never come inside the view.
        // At width 1000 and scale 2, that is [-1000, 0].
        transform.x = Math.max(getWidth() * (1 - transform.scale), Math.min(0, transform.x));
        transform.y = Math.max(getHeight() * (1 - transform.scale), Math.min(0, transform.y));
        // landScale fits the land to the width, and the transform's scale zooms on top of it.
        content.setScaleX(landScale * transform.scale);
        content.setScaleY(landScale * transform.scale);
        // Parallax is added after the clamp and is not clamped itself.
        content.setX(transform.x + parallaxX * PARALLAX_SHIFT);
        content.setY(transform.y + parallaxY * PARALLAX_SHIFT);
    }

    /**
     * The stage y of the horizon; the view's bottom when it has none.
     */
    public float getGlobalHorizonLevel() {
        float level = getInfo() == null ? Float.NaN : getInfo().getManifest().getHorizonLevel();
        // The level is in land pixels and is mapped through content, so it follows zoom and pan.
        return Float.isNaN(level) ? localToGlobal(new Point(0, getHeight())).y : content.localToGlobal(new Point(0, level)).y;
    }

    /**
     * The part of a round light at the stage point with the radius that the land leaves to be
     * seen: 1 above the horizon, 0 below it.
     */
    public float findShinerOcclusion(float x, float y, float radius) {
        // The value runs linearly across the light's diameter. With the horizon at 500, radius 20
        // and y 490, it gives 10/40 + 0.5 = 0.75.
        return Math.max(0, Math.min(1, (getGlobalHorizonLevel() - y) / (2 * radius) + 0.5f));
    }
}
