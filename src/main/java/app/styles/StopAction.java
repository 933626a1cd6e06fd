/*
 * Deferred no-argument function that calls stop on the held MainPresenter and returns null.
 */
package app.styles;

public final class StopAction implements kotlin.jvm.functions.Function0 {
    public final MainPresenter target;
    public StopAction(MainPresenter target) {
        this.target = target;
    }
    @Override
    public final Object invoke() {
        this.target.stop();
        return null;
    }
}
