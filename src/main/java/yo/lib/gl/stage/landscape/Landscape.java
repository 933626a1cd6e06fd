package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.gl.ui.UiContainer;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.task.Task;
import yo.lib.gl.stage.YoStage;

/**
 * A landscape on a stage: its view, laid out in the viewport the stage gives, as wide as the
 * viewport. attach() binds it to its info and the stage model, detach() lets go of them.
 */
public class Landscape extends UiContainer {
    public LandscapeInfo info;
    public final Signal<Event> onPlayChange = new Signal<>();
    /**
     * Tells that the landscape's size changed.
     */
    public final Signal<Event> onResize = new Signal<>();
    protected final YoStage yostage;
    protected final LandscapeView view;
    /**
     * Unfinished content tasks only; each removes itself when it finishes.
     */
    private final ArrayList<Task> contentLoadTasks = new ArrayList<>();
    private boolean play;
    private int viewportWidth;
    private int viewportHeight;

    public Landscape(YoStage yostage) {
        this.yostage = yostage;
        view = new LandscapeView(this);
        addChild(view);
    }

    public YoStage getYostage() {
        return yostage;
    }

    public LandscapeView getView() {
        return view;
    }

    public void attach(LandscapeInfo info) {
        // info is set before view.attach so the view can read it there.
        this.info = info;
        view.attach();
    }

    public void detach() {
        view.detach();
    }

    /**
     * Called once the stage shows the landscape: it starts loading what it shows next.
     */
    public void opened() {
    }

    /**
     * A task that loads part of the content has started; it is cancelled if the landscape goes
     * first.
     */
    public void contentLoadTaskStart(Task task) {
        contentLoadTasks.add(task);
        task.onFinishSignal.add(e -> contentLoadTasks.remove(task));
    }

    public boolean isPlay() {
        return play;
    }

    public void setPlay(boolean play) {
        // An equal value returns early, so onPlayChange fires only on a real change.
        if (this.play == play) return;
        this.play = play;
        onPlayChange.dispatch(Event.create());
    }

    /**
     * Plays the special event of that name ("fiesta", "amelie") where the landscape has one; the
     * landscapes here have none.
     */
    public void specialEvent(String name) {
    }

    public void setViewport(int width, int height) {
        // The same size returns early and skips the relayout.
        if (viewportWidth == width && viewportHeight == height) return;
        viewportWidth = width;
        viewportHeight = height;
        invalidate();
    }

    @Override
    protected void doLayout() {
        // Before the first setViewport the width is 0, so nothing is laid out and the size stays
        // as it is.
        if (viewportWidth == 0) return;
        view.layout(viewportWidth, viewportHeight);
        // The landscape takes the view's size, which view.layout derives from the viewport.
        setSize(view.getWidth(), view.getHeight());
    }

    @Override
    protected void doSizeChange() {
        onResize.dispatch(Event.create());
    }

    @Override
    protected void doDispose() {
        // Iterates a copy, since a cancel that finishes a task removes it from contentLoadTasks.
        for (Task task : new ArrayList<>(contentLoadTasks)) {
            task.cancel();
        }
        // Tasks are cancelled before the children are disposed.
        super.doDispose();
    }
}
