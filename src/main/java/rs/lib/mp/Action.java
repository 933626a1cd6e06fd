/*
 * Abstract unit of work that runs against a context and reports whether it has finished.
 */
package rs.lib.mp;

public abstract class Action {
    public abstract void execute(ActionContext context);

    public abstract boolean isComplete();
}
