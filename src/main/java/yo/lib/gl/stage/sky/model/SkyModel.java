package yo.lib.gl.stage.sky.model;

import kit.lib.color.ColorUtil;
import rs.lib.mp.display.Point;
import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.Signal;
import rs.lib.mp.time.TimeUtil;
import yo.lib.gl.stage.landscape.LandscapeView;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * The sky above a landscape view: where the sun and the moon stand on the stage and how they
 * look. The sun crosses the view from left to right over the local day, as high above the view's
 * horizon as its elevation (90 degrees at the view's top); the moon stands where its computed
 * position puts it, in the middle of the view when it culminates. onChange tells of each
 * stage-model change.
 */
public class SkyModel {
    public final YoStageModel stageModel;
    public final Signal<DeltaEvent> onChange = new Signal<>();
    private final LandscapeView view;
    private final EventListener<DeltaEvent> onStageModelChange = onChange::dispatch;

    public SkyModel(LandscapeView view, YoStageModel stageModel) {
        this.view = view;
        this.stageModel = stageModel;
    }

    public void attach() {
        stageModel.onChange.add(onStageModelChange);
    }

    public void detach() {
        stageModel.onChange.remove(onStageModelChange);
    }

    public boolean isCoveredWithClouds() {
        return stageModel.getWeather().cloudCover.getAmount() >= 0.75;
    }

    private double sunElevation() {
        double elevation = stageModel.getAstro().getSunElevation();
        return Double.isNaN(elevation) ? 45 : elevation;
    }

    private void place(Point p, float dayFraction, double elevation) {
        float horizon = view.getGlobalHorizonLevel();
        Point top = view.localToGlobal(new Point(view.getWidth() * (dayFraction % 1), 0));
        p.set(top.x, (float) (horizon - (horizon - top.y) * elevation / 90));
    }

    private float dayFraction() {
        long time = stageModel.moment.getTime();
        return (time - TimeUtil.dayOf(time)) / (float) TimeUtil.DAY_MS;
    }

    public void getSunPointInsideStage(Point p) {
        place(p, dayFraction(), sunElevation());
    }

    /**
     * Opposite the sun while the location is unknown.
     */
    public void getMoonPointInsideStage(Point p) {
        double[] moon = stageModel.getAstro().getMoonPosition();
        if (moon == null) {
            place(p, dayFraction() + 0.5f, -sunElevation());
            return;
        }
        place(p, (float) (moon[1] / 360 + 0.5), moon[0]);
    }

    public float getSunDiameter() {
        return 40;
    }

    public float getMoonDiameter() {
        return 34;
    }

    public float getScale() {
        return 1;
    }

    /**
     * Red at the horizon, whiter as the sun rises, 0xRRGGBB.
     */
    public int getSunColor() {
        return ColorUtil.mix(0xff8030, 0xfff4e0, (float) Math.max(0, Math.min(1, sunElevation() / 20)));
    }
}
