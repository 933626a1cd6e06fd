package yo.stage.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A pull released past the threshold, handed on to the app's thread.
 */
public final class PullRefreshTask implements Function0<Unit> {
    private final PullToRefreshHud hud;

    public PullRefreshTask(PullToRefreshHud hud) {
        this.hud = hud;
    }

    @Override
    public Unit invoke() {
        // Returns what onPullRelease returns, to fit Kotlin's Function0.
        return hud.onPullRelease();
    }
}
