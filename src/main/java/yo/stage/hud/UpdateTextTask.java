package yo.stage.hud;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Relabels a HUD control on its thread: runs the update it is given.
 */
public final class UpdateTextTask implements Function0<Unit> {
    private final Function0<Unit> update;

    public UpdateTextTask(Function0<Unit> update) {
        this.update = update;
    }

    @Override
    public Unit invoke() {
        // Each call runs the update again and passes its result on.
        return update.invoke();
    }
}
