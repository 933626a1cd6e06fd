/*
 * Deferred no-argument function that calls refresh on the held MainController and returns null.
 */
package app.styles;

public final class RefreshAction implements kotlin.jvm.functions.Function0 {
    public final MainController target;
    public RefreshAction(MainController target) {
        this.target = target;
    }
    @Override
    public final Object invoke() {
        this.target.refresh();
        return null;
    }
}
