package yo.lib.gl.stage.landscape.monitors;

import rs.lib.mp.event.DeltaEvent;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.TimeUtil;
import yo.lib.gl.stage.model.YoStageModel;

/**
 * Watches the stage's moment for the New Year's night, from 22:00 on 31 December to 02:00 on 1
 * January local time: entering or leaving it changes everything on the stage.
 */
public class NewYearMonitor {
    private final YoStageModel model;
    private boolean newYear;
    private final EventListener<DeltaEvent> onStageModelChange = e -> update();

    public NewYearMonitor(YoStageModel model) {
        this.model = model;
        model.onChange.add(onStageModelChange);
        // If the stage starts inside the night, a full change is requested at once.
        update();
    }

    private void update() {
        long time = model.moment.getTime();
        int month = TimeUtil.getMonth(time);
        int day = TimeUtil.getDay(time);
        // The hour of the day as a fraction: 22:30 gives 22.5.
        float hour = (time - TimeUtil.dayOf(time)) / 3600000f;
        // Months count from 0 here: 11 is December and 0 is January.
        boolean value = month == 11 && day == 31 && hour >= 22 || month == 0 && day == 1 && hour < 2;
        // A full change is requested only when the night is entered or left.
        if (newYear == value) return;
        newYear = value;
        // all makes every listener update everything, as at StaticObjectPart.
        model.requestDelta().all = true;
    }

    public void dispose() {
        model.onChange.remove(onStageModelChange);
    }
}
