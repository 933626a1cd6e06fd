/*
 * Deferred no-argument function that calls invalidate on the held MainController and returns null.
 */
package app.styles;

public final class InvalidateAction implements kotlin.jvm.functions.Function0 {
    public final MainController target;
    public InvalidateAction(MainController target) {
        this.target = target;
    }
    @Override
    public final Object invoke() {
        this.target.invalidate();
        return null;
    }
}
