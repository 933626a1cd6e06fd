/*
 * Deferred no-argument function that calls start on the held MainPresenter and returns null.
 */
package app.styles;

public final class StartAction implements kotlin.jvm.functions.Function0 {
    public final MainPresenter target;
    public StartAction(MainPresenter target) {
        this.target = target;
    }
    @Override
    public final Object invoke() {
        this.target.start();
        return null;
    }
}
