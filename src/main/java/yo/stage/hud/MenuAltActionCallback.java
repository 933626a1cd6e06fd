/*
 * Kotlin no-argument function wrapping a MenuAltActionOwner: each invoke calls its run and returns
 * null.
 */
package yo.stage.hud;

import kotlin.jvm.functions.Function0;

public final class MenuAltActionCallback implements Function0 {
    public final MenuAltActionOwner owner;

    public MenuAltActionCallback(MenuAltActionOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        owner.run();
        return null;
    }
}
