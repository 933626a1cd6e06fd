/*
 * Turns a stage model's wind into a speed that varies over time: it binds to at most one model,
 * and on a full or weather change it recomputes the base value, radius and interpolation functor
 * of a generator running at 5 frames per second. Each generator change is dispatched again as
 * onChange, and readers poll getSpeed. dispose detaches both listeners and drops the generator.
 */
package yo.lib.gl.stage.util;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.event.DeltaEvent;

import lib.core.AppLog;
import rs.lib.mp.event.Signal;
import yo.lib.gl.stage.model.YoStageModel;
import yo.lib.gl.stage.model.YoStageModelDelta;

public class DynamicWindModel {
    private EventListener onStageModelChange = new EventListener<Event>() {
        public void onEvent(Event e) {
            DeltaEvent delta = (DeltaEvent)e;
            // Ignores events that arrive after the model was unbound.
            if (myStageModel == null) return;
            YoStageModelDelta d = (YoStageModelDelta)delta.data;
            if (d.all || d.weather) {
                update();
            }
        }
    };

    public Signal onChange;

    private YoStageModel myStageModel;
    private DynamicWindSpeedGenerator myGenerator;

    private EventListener onWindGeneratorChange = new EventListener<Event>() {
        public void onEvent(Event e) {
            onChange.dispatch(null);
        }
    };

    public DynamicWindModel() {
        onChange = new Signal();
        myGenerator = new DynamicWindSpeedGenerator();
        myGenerator.setFps(5f);
        myGenerator.onChange.add(onWindGeneratorChange);
    }

    private void update() {
        YoStageModel stageModel = myStageModel;
        if (stageModel == null) return;
        float windSpeed = stageModel.getWindSpeed2d();
        // A NaN speed is treated as zero so the generator receives finite values.
        if (Float.isNaN(windSpeed)) {
            windSpeed = 0;
        }

        float weatherWind = myStageModel.momentModel.weather.wind.speed.getValue();
        if (Float.isNaN(weatherWind)) {
            weatherWind = 0;
        }

        // The radius is 20% of the wind speed, or the gap to the weather wind when that is larger:
        // windSpeed 5 with weatherWind 8 gives 3, and with weatherWind 4 it gives 1.
        float hi = 0.2f * Math.abs(windSpeed);
        if (Math.abs(weatherWind) > Math.abs(windSpeed)) {
            hi = Math.abs(weatherWind) - Math.abs(windSpeed);
        }

        float aw = Math.abs(windSpeed / 1);

        // Velocity is zero and acceleration is the absolute speed, so the displacement is aw·t²/2;
        // with aw 4, it is 2 after one second.
        float a = 0 * aw;
        float b = aw;
        DynamicWindSpeedGenerator.InterpolationFunctor acc = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(a, b);

        // setRadius and setBaseValue each discard the current leg, and setBaseValue also makes the
        // base value the current value at once.
        myGenerator.setRadius(hi);
        myGenerator.setInterpolationFunctor(acc);
        myGenerator.setBaseValue(windSpeed);
    }

    /**
     * The generator is set to null, so getPlay, getSpeed and setPlay must not be called after
     * this.
     */
    public void dispose() {
        if (myGenerator == null) {
            AppLog.w("DynamicWindModel.dispose(), myGenerator is null, skipped");
            return;
        }

        myGenerator.onChange.remove(onWindGeneratorChange);
        myGenerator.dispose();
        myGenerator = null;

        if (myStageModel == null) return;
        myStageModel.onChange.removeListener(onStageModelChange);
        myStageModel = null;
    }

    public boolean getPlay() {
        return myGenerator.isPlay();
    }

    public float getSpeed() {
        return myGenerator.getValue();
    }

    public void setPlay(boolean b) {
        myGenerator.setPlay(b);
    }

    /**
     * Set a stage model.
     * It will listen to model changes and fetch values.
     * Param stageModel can be null to make binding disabled
     */
    public void setStageModel(YoStageModel stageModel) {
        // One model cannot directly replace another; the caller must pass null first and then the
        // new model.
        if (myStageModel != null && stageModel != null) {
            AppLog.w("DynamicWindModel, stageModel is already set");
            return;
        }

        // no change
        if (myStageModel == stageModel) return;

        if (myStageModel != null) {
            myStageModel.onChange.removeListener(onStageModelChange);
        }

        myStageModel = stageModel;

        if (myStageModel != null) {
            myStageModel.onChange.addListener(onStageModelChange);
        }

        // With no model bound, the generator keeps its last parameters.
        if (myStageModel == null) return;

        update();
    }
}
