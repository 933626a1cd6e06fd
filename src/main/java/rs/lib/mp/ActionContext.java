package rs.lib.mp;

/**
 * What an {@link Action} runs in.
 */
public class ActionContext {
}
