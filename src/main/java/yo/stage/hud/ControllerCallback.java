/*
 * Adapts a StageController to a Kotlin no-argument function: invoking it runs the controller and
 * returns null.
 */
package yo.stage.hud;

import kotlin.jvm.functions.Function0;

public final class ControllerCallback implements Function0 {
    public final StageController controller;

    public ControllerCallback(StageController owner) {
        this.controller = owner;
    }

    @Override
    public final Object invoke() {
        this.controller.run();
        return null;
    }
}
