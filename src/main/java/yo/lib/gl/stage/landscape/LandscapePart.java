package yo.lib.gl.stage.landscape;

import java.util.ArrayList;

import rs.lib.mp.display.Container;
import rs.lib.mp.display.DisplayObject;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * Brings one object of a landscape to life: the display object named path in its parent part's
 * content (the view's content for the top part), at a distance in metres from the viewer. While
 * attached, it hears of every stage-model change; its child parts attach with it.
 */
public class LandscapePart {
    protected final String path;
    /**
     * NaN until a distance is set.
     */
    private float distance = Float.NaN;
    private LandscapePart parent;
    private final ArrayList<LandscapePart> children = new ArrayList<>();
    private LandscapeView view;
    private DisplayObject dob;
    /**
     * The listener is held in a field so that detach() removes the very instance attach() added.
     */
    private final EventListener<DeltaEvent> onStageModelChange = e -> doStageModelChange((YoStageModelDelta) e.data);

    public LandscapePart(String path) {
        this.path = path;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    /**
     * A child part; it attaches at once when this part is attached.
     */
    public void add(LandscapePart part) {
        children.add(part);
        part.parent = this;
        // A part added while this one is attached attaches at once. Otherwise it attaches with
        // this part.
        if (view != null) part.attach(view);
    }

    public DisplayObject getDob() {
        return dob;
    }

    public Container getContentContainer() {
        // Null when no object was found. The cast fails if the object is not a Container.
        return (Container) dob;
    }

    protected LandscapeView getView() {
        return view;
    }

    public YoStageModel getStageModel() {
        // This works only while attached: view is null before attach() and after detach().
        return view.getLandscape().getYostage().getStageModel();
    }

    public final void attach(LandscapeView view) {
        this.view = view;
        // The parent must be attached already, since its object is the container searched. That is
        // why children attach after their parent.
        Container container = parent != null ? parent.getContentContainer() : view.content;
        // Null when the container has no child of that name. Subclasses must allow for it.
        dob = container.getChildByNameOrNull(path);
        getStageModel().onChange.add(onStageModelChange);
        doAttach();
        // A copy, because add() during a child's attach changes children and already attaches the
        // new part.
        for (LandscapePart child : new ArrayList<>(children)) {
            child.attach(view);
        }
    }

    public final void detach() {
        // Children detach before this part, the reverse of attaching.
        for (LandscapePart child : children) {
            child.detach();
        }
        doDetach();
        // The stage model is reached through view, so the listener is removed before view is
        // cleared.
        getStageModel().onChange.remove(onStageModelChange);
        view = null;
    }

    protected void doAttach() {
    }

    protected void doDetach() {
    }

    protected void doStageModelChange(YoStageModelDelta delta) {
    }
}
