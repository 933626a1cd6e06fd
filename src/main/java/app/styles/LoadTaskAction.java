/*
 * Deferred no-argument function that runs load on the held MainController.LoadTask when invoked,
 * returning null.
 */
package app.styles;

public final class LoadTaskAction implements kotlin.jvm.functions.Function0 {
    public final MainController.LoadTask target;
    public LoadTaskAction(MainController.LoadTask target) {
        this.target = target;
    }
    @Override
    public final Object invoke() {
        this.target.load();
        return null;
    }
}
