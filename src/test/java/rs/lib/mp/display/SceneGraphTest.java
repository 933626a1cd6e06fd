/*
 * Exercises the scene graph against a real GlRenderer driven by hand. Each test builds a small
 * tree of Containers and Quads on the renderer's stage and then checks one area: transforms, hit
 * testing, touch routing, posted render-thread work, stage attachment, layout, colour combination
 * or animation. No frame is drawn on its own. Tests that check layout, posted work or world colour
 * call onDrawFrame before their assertions.
 */
package rs.lib.mp.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.os.SystemClock;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.animator.AnimatorAdapter;
import rs.lib.animator.Animator;
import rs.lib.animator.ObjectAnimator;
import rs.lib.gl.GlRenderer;
import rs.lib.gl.ui.DisplayContainer;
import rs.lib.gl.ui.HudButton;
import rs.lib.gl.ui.UiContainer;
import rs.lib.gl.ui.layout.ContainerOptions;

/**
 * The scene graph on a renderer's stage; the test thread plays the GL thread.
 */
@RunWith(RobolectricTestRunner.class)
public class SceneGraphTest {
    private GlRenderer renderer;
    private Stage stage;

    @Before
    public void setUp() {
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        view.setEGLContextClientVersion(2);
        renderer = new GlRenderer(view, "test");
        view.setRenderer(renderer);
        // The surface callbacks are called directly with null GL arguments because no GL thread
        // runs. The 400 by 800 size is large enough that the release at (300, 700) in the touch
        // test falls inside the surface.
        renderer.onSurfaceCreated(null, null);
        renderer.onSurfaceChanged(null, 400, 800);
        stage = renderer.stage;
    }

    /**
     * Interactive is switched on so that hitTest can return the quad. The hit-test test later
     * switches it off to show the difference.
     */
    private static Quad quad(float x, float y, float w, float h) {
        Quad q = new Quad();
        q.setX(x);
        q.setY(y);
        q.setSize(w, h);
        q.setInteractive(true);
        return q;
    }

    /**
     * Builds a single-pointer MotionEvent whose down time and event time are both now, and hands
     * it straight to the stage with no view in between.
     */
    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        stage.handleTouchEvent(android.view.MotionEvent.obtain(now, now, action, x, y, 0), now);
    }

    @Test
    public void localToGlobalGoesThroughEveryAncestorsTransform() {
        Container parent = new Container();
        parent.setX(100);
        parent.setY(50);
        parent.setScaleX(2);
        parent.setRotation((float) (Math.PI / 2));
        DisplayObject child = new DisplayObject();
        child.setX(10);
        child.setPivotX(5);
        parent.addChild(child);
        stage.addChild(parent);

        // (5, 0) is the pivot: at (10, 0) in the parent, scaled to (20, 0), turned to (0, 20)
        Point global = child.localToGlobal(new Point(5, 0));
        // The parent's position (100, 50) is added to the rotated (0, 20), which gives (100, 70).
        // Rotation is given in radians.
        assertEquals(100, global.x, 1e-4);
        assertEquals(70, global.y, 1e-4);
        // globalToLocal undoes the whole chain, so the global point comes back to the pivot (5,
        // 0). The 1e-4 tolerance absorbs float rounding in the rotation.
        Point back = child.globalToLocal(global, new Point());
        assertEquals(5, back.x, 1e-4);
        assertEquals(0, back.y, 1e-4);
    }

    @Test
    public void hitTestFindsTheTopVisibleInteractiveObjectInsideTheClip() {
        Container container = new Container();
        Quad bottom = quad(0, 0, 100, 100);
        Quad top = quad(50, 50, 100, 100);
        container.addChild(bottom);
        container.addChild(top);
        stage.addChild(container);
        InteractionManager manager = stage.getInteractionManager();

        // Both quads cover (60, 60). top was added last, so it is the one found.
        assertSame(top, manager.hitTest(60, 60));
        top.setVisible(false);
        // A hidden object is skipped, so the hit falls through to bottom.
        assertSame(bottom, manager.hitTest(60, 60));
        bottom.setInteractive(false);
        // A non-interactive object is skipped as well, and with nothing else under the point the
        // result is null.
        assertNull(manager.hitTest(60, 60));
        top.setVisible(true);
        container.setClipRect(new Rectangle(0, 0, 100, 100));
        // The clip covers 0 to 100 in the container's space. (90, 90) is inside both top (50 to
        // 150) and the clip. (120, 120) is inside top but outside the clip, so it finds nothing.
        assertSame(top, manager.hitTest(90, 90));
        assertNull(manager.hitTest(120, 120));
    }

    @Test
    public void aTouchGoesToWhatWasHitOnDownAndThenToTheStageListeners() {
        HudButton button = new HudButton();
        button.init();
        button.setText("Go");
        button.setX(10);
        button.setY(10);
        stage.addChild(button);
        // A frame is drawn before the button's width and height are read to compute its centre,
        // inX and inY.
        renderer.onDrawFrame(null);
        float inX = 10 + button.getWidth() / 2;
        float inY = 10 + button.getHeight() / 2;
        ArrayList<String> clicks = new ArrayList<>();
        button.onClick.add(e -> clicks.add(e.type));
        ArrayList<Integer> stageActions = new ArrayList<>();
        stage.getOnMotion().add(e -> stageActions.add(e.getAction()));

        touch(android.view.MotionEvent.ACTION_DOWN, inX, inY);
        touch(android.view.MotionEvent.ACTION_UP, inX, inY);
        assertEquals("[click]", clicks.toString());
        // One press and release inside the button gives a single click. The stage listener still
        // sees both events.
        assertEquals(2, stageActions.size());

        // released away from the button: no click, and the button still got the release
        touch(android.view.MotionEvent.ACTION_DOWN, inX, inY);
        touch(android.view.MotionEvent.ACTION_UP, 300, 700);
        assertEquals(1, clicks.size());
        // A lone release inside the button, with no press before it, also adds no click.
        touch(android.view.MotionEvent.ACTION_UP, inX, inY);
        assertEquals(1, clicks.size());
    }

    @Test
    public void workPostedToTheRenderThreadRunsWithTheNextFrame() {
        ArrayList<Boolean> ran = new ArrayList<>();
        renderer.getThreadController().post(() -> ran.add(renderer.getThreadController().isThread()));
        // post only queues the runnable. Nothing has run yet.
        assertTrue(ran.isEmpty());
        renderer.onDrawFrame(null);
        // The next onDrawFrame runs the work on the calling thread, and isThread reports true
        // there.
        assertEquals("[true]", ran.toString());
    }

    @Test
    public void addingToTheStageReachesNestedChildrenAndContentVisibilityFollows() {
        Container parent = new Container();
        UiContainer child = new UiContainer();
        parent.addChild(child);
        ArrayList<String> added = new ArrayList<>();
        child.getOnAddedToStage().add(e -> added.add(e.type));
        // Before the child is on any stage, its content is not visible.
        assertFalse(child.isContentVisible());

        // Adding only the parent reaches the nested child. The child's stage is set, the added
        // event fires once, and the content becomes visible and playing.
        stage.addChild(parent);
        assertSame(stage, child.getStage());
        assertEquals(1, added.size());
        assertTrue(child.isContentVisible());
        assertTrue(child.isContentPlay());

        parent.setVisible(false);
        // Hiding an ancestor is enough to turn the child's content visibility off.
        assertFalse(child.isContentVisible());
        parent.setVisible(true);
        stage.removeChild(parent);
        assertNull(child.getStage());
        // Removing the parent clears the child's stage and its content visibility.
        assertFalse(child.isContentVisible());
        stage.addChild(parent);
        // Re-adding fires the added event again, so it fires on every addition rather than once
        // per lifetime.
        assertEquals(2, added.size());
    }

    @Test
    public void aDisplayContainerLinesUpItsChildrenBeforeTheFrame() {
        ContainerOptions options = new ContainerOptions();
        options.setGap(4);
        options.wrap = true;
        DisplayContainer row = new DisplayContainer(options);
        Quad a = quad(0, 0, 10, 5);
        Quad b = quad(0, 0, 20, 8);
        row.addChild(a);
        row.addChild(b);
        stage.addChild(row);
        renderer.onDrawFrame(null);
        // a sits at 0 with width 10. The gap of 4 puts b at 14. The row width is 10 + 4 + 20 = 34,
        // and its height is that of the taller child, 8.
        assertEquals(14, b.getX(), 0);
        assertEquals(34, row.getWidth(), 0);
        assertEquals(8, row.getHeight(), 0);

        // given a width, the row is aligned to its end
        options.wrap = false;
        // The 34 of content ends at the right edge of 100, so a starts at 100 − 34 = 66 and b
        // starts at 66 + 10 + 4 = 80.
        options.setAlign(2);
        row.setSize(100, 8);
        renderer.onDrawFrame(null);
        assertEquals(66, a.getX(), 0);
        assertEquals(80, b.getX(), 0);
    }

    @Test
    public void colourTransformsAndAlphaCombineDownTheTree() {
        Container parent = new Container();
        parent.setAlpha(0.5f);
        // From the assertions below, indices 0 to 3 act as multipliers and 4 to 7 as offsets.
        parent.setColorTransform(new float[]{0.5f, 0.5f, 0.5f, 1, 0.1f, 0.1f, 0.1f, 0});
        Quad child = quad(0, 0, 10, 10);
        child.setAlpha(0.5f);
        // The child's own transform is edited through the array that requestColorTransform
        // returns, and then applied.
        float[] ct = child.requestColorTransform();
        ct[0] = 0.5f;
        ct[4] = 0.2f;
        child.applyColorTransform();
        parent.addChild(child);
        stage.addChild(parent);

        renderer.onDrawFrame(null);

        // Alpha multiplies down the tree: 0.5 × 0.5 = 0.25.
        assertEquals(0.25f, child.worldAlpha, 1e-6);
        assertEquals(0.25f, child.worldColorTransform[0], 1e-6);
        // The child's red multiplier is 0.5 × 0.5. Its green was left alone, so only the parent's
        // 0.5 applies.
        assertEquals(0.5f, child.worldColorTransform[1], 1e-6);
        // The child's offset is scaled by the parent's multiplier and then the parent's offset is
        // added: 0.2 × 0.5 + 0.1 = 0.2.
        assertEquals(0.2f * 0.5f + 0.1f, child.worldColorTransform[4], 1e-6);
        assertEquals(0.1f, child.worldColorTransform[5], 1e-6);
    }

    @Test
    public void anObjectAnimatorEasesAPropertyOverItsDuration() {
        Quad q = quad(0, 0, 10, 10);
        ObjectAnimator animator = ObjectAnimator.ofFloat(q, "x");
        animator.setDuration(100);
        animator.setTargetValue(100);
        ArrayList<String> ends = new ArrayList<>();
        animator.addListener(new AnimatorAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                ends.add("end");
            }
        });
        animator.start();

        // Nothing moves on the first step. The later values show that 1000 becomes the start time.
        Animator.stepAll(1000);
        assertEquals(0, q.getX(), 1e-4);
        Animator.stepAll(1050);
        // Half of the 100 ms duration gives half of the 0 to 100 distance.
        assertEquals(50, q.getX(), 1e-3);
        assertTrue(animator.isRunning());
        Animator.stepAll(1100);
        // At the full duration x reaches the target, the animator stops and the end listener fires
        // once.
        assertEquals(100, q.getX(), 1e-4);
        assertFalse(animator.isRunning());
        assertEquals("[end]", ends.toString());
    }
}
