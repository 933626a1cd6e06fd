package yo.stage.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Starts the LIVE button's relabelling on language changes, on the app's thread.
 */
public final class LiveButtonInitTask implements Function0<Unit> {
    private final LiveButtonHud hud;

    public LiveButtonInitTask(LiveButtonHud hud) {
        this.hud = hud;
    }

    @Override
    public Unit invoke() {
        // Returns what resumeLocaleListener returns, to fit Kotlin's Function0.
        return hud.resumeLocaleListener();
    }
}
