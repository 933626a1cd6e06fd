/*
 * Kotlin no-argument function that passes the LandscapeInfo given at construction to
 * LandscapeInfoActions.run, then returns null.
 */
package yo.stage.hud;

import kotlin.jvm.functions.Function0;

import yo.lib.gl.stage.landscape.LandscapeInfo;

public final class LandscapeInfoAction implements Function0 {
    public final LandscapeInfo landscapeInfo;

    public LandscapeInfoAction(LandscapeInfo info) {
        this.landscapeInfo = info;
    }

    @Override
    public final Object invoke() {
        LandscapeInfoActions.run(this.landscapeInfo);
        return null;
    }
}
