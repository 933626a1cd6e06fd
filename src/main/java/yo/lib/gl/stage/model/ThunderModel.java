/*
 * Lightning runs only while both play and storm hold. The timer then toggles the flash on each
 * tick. Each toggle calls the model's onThunderChange and marks a light delta, so the light and
 * the air are recomputed. Once either condition ends, the timer stops, and a flash that is still
 * lit is turned off so the stage does not stay white.
 */
package yo.lib.gl.stage.model;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.EventListener;
import rs.lib.mp.time.Timer;

/**
 * Lightning: while the stage plays in a thunderstorm, a short flash every few seconds.
 */
public class ThunderModel {
    private static final long FLASH_MS = 150;
    private final YoStageModel model;
    private final Timer timer = new Timer(FLASH_MS);
    private boolean play;
    private boolean storm;
    private boolean flash;
    private final EventListener<Event> onTick = e -> {
        setFlash(!flash);
        // The delay is chosen after the toggle: 150 ms while lit, so a flash lasts one tick, then
        // a dark pause of 3000 ms up to just under 10000 ms, since Math.random is below 1.
        timer.setDelay(flash ? FLASH_MS : 3000 + (long) (Math.random() * 7000));
    };

    public ThunderModel(YoStageModel model) {
        this.model = model;
        timer.onTick.add(onTick);
    }

    public void setPlay(boolean play) {
        this.play = play;
        validate();
    }

    public void onMomentModelChange(Object delta) {
        // Only the exact precipitation "thunderstorm" counts as a storm.
        storm = "thunderstorm".equals(model.getWeather().conditions.condition.precipitation);
        validate();
    }

    private void validate() {
        if (play && storm) {
            timer.start();
            return;
        }
        timer.stop();
        if (flash) {
            setFlash(false);
        }
    }

    private void setFlash(boolean value) {
        flash = value;
        model.onThunderChange();
        model.requestDelta().light = true;
    }

    public boolean isFlash() {
        return flash;
    }

    /**
     * How white the flash makes the air, 0 when there is none.
     */
    public float findFlashCoverAlpha() {
        return flash ? 0.7f : 0;
    }

    public void dispose() {
        timer.stop();
        timer.onTick.remove(onTick);
    }
}
