package yo.stage.hud;

import kotlin.jvm.functions.Function0;

/**
 * Kotlin no-argument function wrapping a StatusActionOwner: each invoke calls its run and returns
 * null.
 */
public final class StatusActionCallback implements Function0 {
    public final StatusActionOwner owner;

    public StatusActionCallback(StatusActionOwner owner) {
        this.owner = owner;
    }

    @Override
    public final Object invoke() {
        owner.run();
        return null;
    }
}
