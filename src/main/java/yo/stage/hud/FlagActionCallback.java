/*
 * Kotlin no-argument function that calls the owner's run with the boolean fixed at construction,
 * then returns null.
 */
package yo.stage.hud;

import kotlin.jvm.functions.Function0;

public final class FlagActionCallback implements Function0 {
    public final FlagActionOwner owner;
    public final boolean flag;

    public FlagActionCallback(FlagActionOwner owner, boolean flag) {
        this.owner = owner;
        this.flag = flag;
    }

    @Override
    public final Object invoke() {
        owner.run(flag);
        return null;
    }
}
