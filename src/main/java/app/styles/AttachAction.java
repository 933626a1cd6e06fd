/*
 * Wraps a deferred call that attaches the held MainController to the given container when invoked,
 * returning null as a no-argument Kotlin function.
 */
package app.styles;

import android.view.ViewGroup;

public final class AttachAction implements kotlin.jvm.functions.Function0 {
    public final MainController target;
    public final ViewGroup container;
    public AttachAction(MainController target, ViewGroup container) {
        this.target = target;
        this.container = container;
    }
    @Override
    public final Object invoke() {
        this.target.attach(this.container);
        return null;
    }
}
