package yo.stage.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Stops the LIVE button's relabelling on language changes, on the app's thread.
 */
public final class LiveButtonDisposeTask implements Function0<Unit> {
    private final LiveButtonHud hud;

    public LiveButtonDisposeTask(LiveButtonHud hud) {
        this.hud = hud;
    }

    @Override
    public Unit invoke() {
        // Returns what pauseLocaleListener returns, to fit Kotlin's Function0.
        return hud.pauseLocaleListener();
    }
}
