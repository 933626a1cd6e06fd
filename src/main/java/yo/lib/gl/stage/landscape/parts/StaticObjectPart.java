/*
 * Gives a fixed-distance object the stage model's colour transform for that distance. The
 * transform is applied when the part attaches, and again whenever a delta reports everything, the
 * weather, the light or a moment change.
 */
package yo.lib.gl.stage.landscape.parts;

import rs.lib.mp.color.ColorTransformUtil;
import yo.lib.gl.stage.landscape.LandscapePart;
import yo.lib.gl.stage.model.YoStageModelDelta;

/**
 * An object that does not move: it takes the light and the haze of its distance.
 */
public class StaticObjectPart extends LandscapePart {
    /**
     * One buffer is refilled in place by findColorTransform on each update.
     */
    private final float[] colorTransform = ColorTransformUtil.create();

    public StaticObjectPart(String path, float distance) {
        super(path);
        setDistance(distance);
    }

    @Override
    protected void doAttach() {
        update();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        if (delta.all || delta.weather || delta.light || delta.momentModelDelta != null) {
            update();
        }
    }

    private void update() {
        // A path that names no child in the parent's content leaves no display object, and then
        // nothing is coloured.
        if (getDob() == null) return;
        getStageModel().findColorTransform(colorTransform, getDistance());
        getDob().setColorTransform(colorTransform);
    }
}
