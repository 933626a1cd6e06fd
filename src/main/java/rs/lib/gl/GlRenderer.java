package rs.lib.gl;

import android.app.ActivityManager;
import android.content.Context;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;

import java.util.ArrayDeque;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import app.engine.gl.shader.GlTexture;
import app.engine.gl.shader.Quad;
import app.gl.shader.ShaderProgram;
import rs.lib.animator.Animator;
import rs.lib.gl.texture.TextureManager;
import rs.lib.mp.display.Rectangle;
import rs.lib.mp.display.Stage;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.thread.RenderThread;
import rs.lib.mp.thread.ThreadController;
import rs.lib.mp.ui.style.Theme;

/**
 * Draws a stage on a GL surface, on the surface's GL thread. Each frame runs the actions posted to
 * its thread controller, steps the animators, lays out what was invalidated and draws the scene
 * graph with GLES20.
 */
public class GlRenderer implements GLSurfaceView.Renderer, RenderThread {
    public final String name;
    public final Stage stage;
    public boolean debugMode;
    public final Signal<Event> onGlSurfaceCreated = new Signal<>();
    /**
     * This is the same signal object as onGlSurfaceCreated, so a listener added through either
     * name hears the single dispatch.
     */
    public final Signal<Event> onCreated = onGlSurfaceCreated;
    /**
     * Dispatched after each frame; a surface that defers its pause waits for it.
     */
    public final Signal<Event> onPausedRender = new Signal<>();

    private final GLSurfaceView surfaceView;
    private final ThreadController threadController = new ThreadController(this);
    private final TextureManager textureManager = new TextureManager();
    private final boolean lowPerformance;
    private final ArrayDeque<Rectangle> clips = new ArrayDeque<>();
    private int width;
    private int height;
    private ShaderProgram colorProgram;
    private ShaderProgram textureProgram;
    private Quad quad;

    public GlRenderer(GLSurfaceView surfaceView, String name) {
        this.surfaceView = surfaceView;
        this.name = name;
        ActivityManager am = (ActivityManager) surfaceView.getContext().getSystemService(Context.ACTIVITY_SERVICE);
        // A null ActivityManager counts as not low performance.
        lowPerformance = am != null && am.isLowRamDevice();
        stage = new Stage(this);
    }

    public Stage getStage() {
        return stage;
    }

    public Theme getUiManager() {
        return stage.getUiManager();
    }

    public GLSurfaceView getSurfaceView() {
        return surfaceView;
    }

    public ThreadController getThreadController() {
        return threadController;
    }

    /**
     * The GL resources the renderer holds: itself.
     */
    public GlRenderer getResources() {
        return this;
    }

    public TextureManager getTextureCache() {
        return textureManager;
    }

    public boolean isLowPerformance() {
        return lowPerformance;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public void requestRender() {
        surfaceView.requestRender();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // This runs on the GL thread each time a context is made, so the programs and quad are
        // built again for every new context.
        threadController.attachThread();
        Context context = surfaceView.getContext();
        // Both programs come from one shader file and differ only in the list passed: empty, or
        // "TEXTURE".
        colorProgram = new ShaderProgram(context, "display/shaders/quad.glsl", java.util.Collections.emptyList());
        textureProgram = new ShaderProgram(context, "display/shaders/quad.glsl", java.util.Collections.singletonList("TEXTURE"));
        quad = new Quad();
        onGlSurfaceCreated.dispatch(new Event("created"));
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // The viewport and the stage use the same pixel size, which toClipSpace relies on.
        GLES20.glViewport(0, 0, width, height);
        stage.setSize(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // Posted actions run first, then animators step, then layout, then drawing, so that every
        // change lands in this frame's picture.
        threadController.flush();
        Animator.stepAll(System.currentTimeMillis());
        stage.validate();
        GLES20.glClearColor(0, 0, 0, 1);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glEnable(GLES20.GL_BLEND);
        // This is plain source-alpha blending over what is already drawn.
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        stage.renderStage(this);
        // Dispatched after every frame, whether or not anything changed.
        onPausedRender.dispatch(new Event("render"));
    }

    /**
     * The 4x4 column-major matrix that takes stage pixels, through the given 2D transform, to clip
     * space (y up).
     */
    public float[] toClipSpace(float[] m) {
        // A zero size gives a zero scale instead of dividing by zero. m is read as a, b, c, d, tx,
        // ty, where X = a*x + c*y + tx. With a 800x600 surface and identity m, stage point (400,
        // 0) maps to (0, 1), the middle of the top edge. y is negated because stage y grows
        // downward.
        float sx = width == 0 ? 0 : 2f / width;
        float sy = height == 0 ? 0 : 2f / height;
        return new float[]{
                m[0] * sx, -m[1] * sy, 0, 0,
                m[2] * sx, -m[3] * sy, 0, 0,
                0, 0, 1, 0,
                m[4] * sx - 1, 1 - m[5] * sy, 0, 1};
    }

    /**
     * Limits drawing to the stage rectangle, within the clips pushed before.
     */
    public void pushClip(Rectangle r) {
        // Each clip is intersected with the one under it, so a nested clip never reaches past its
        // parent.
        Rectangle clip = clips.isEmpty() ? r : clips.peek().intersect(r);
        clips.push(clip);
        scissor(clip);
    }

    public void popClip() {
        // Calls must pair with pushClip; popping an empty ArrayDeque throws.
        clips.pop();
        if (clips.isEmpty()) {
            GLES20.glDisable(GLES20.GL_SCISSOR_TEST);
        } else {
            scissor(clips.peek());
        }
    }

    public Rectangle getClip() {
        // Null while no clip is pushed.
        return clips.peek();
    }

    private void scissor(Rectangle r) {
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        // The GL scissor origin is bottom-left. With height 600 and a rect at y 100, height 50,
        // the scissor y is 600 - 150 = 450.
        GLES20.glScissor(Math.round(r.x), Math.round(height - r.getBottom()), Math.round(r.width), Math.round(r.height));
    }

    /**
     * Draws a width x height rectangle in a display object's coordinates, in a colour, or with a
     * texture region tinted by the colour, through the object's colour transform.
     */
    public void drawQuad(float[] transform, float w, float h, int color, float alpha, float[] colorTransform,
                         GlTexture texture, Rectangle uv) {
        ShaderProgram program = texture != null ? textureProgram : colorProgram;
        program.use();
        program.setMatrix4("uMVMatrix", transform, 1);
        // color is read as 0xRRGGBB and its top byte is ignored; alpha comes from the parameter.
        // 0xFF8000 gives (1, 0.502, 0).
        program.setVec4("color", new float[]{(color >> 16 & 255) / 255f, (color >> 8 & 255) / 255f, (color & 255) / 255f, alpha}, 1);
        // The first four values multiply and the last four add. The default multiplies by 1 and
        // adds 0, so colours stay unchanged.
        float[] ct = colorTransform != null ? colorTransform : new float[]{1, 1, 1, 1, 0, 0, 0, 0};
        program.setVec4("ct_mul", new float[]{ct[0], ct[1], ct[2], ct[3]}, 1);
        program.setVec4("ct_add", new float[]{ct[4], ct[5], ct[6], ct[7]}, 1);
        if (texture != null) {
            // The texture is bound to unit 0.
            texture.bind(0);
        }
        // A null uv samples the whole texture, 0 to 1.
        quad.draw(new Rectangle(0, 0, w, h), uv != null ? uv : new Rectangle(0, 0, 1, 1));
    }

    /**
     * The GL objects go with the surface's GL context.
     */
    public void dispose() {
        threadController.dispose();
        stage.dispose();
    }
}
