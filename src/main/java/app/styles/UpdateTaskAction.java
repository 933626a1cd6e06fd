/*
 * Deferred no-argument function that runs update on the held MainController.UpdateTask when
 * invoked, returning null.
 */
package app.styles;

public final class UpdateTaskAction implements kotlin.jvm.functions.Function0 {
    public final MainController.UpdateTask target;
    public UpdateTaskAction(MainController.UpdateTask target) {
        this.target = target;
    }
    @Override
    public final Object invoke() {
        this.target.update();
        return null;
    }
}
