package rs.lib.mp.event;

/**
 * Arguments a listener marks consumed to keep later listeners from acting on them.
 */
public class ConsumableArgs {
    /**
     * Signal.dispatch does not check this flag; each listener must read it itself.
     */
    public boolean consumed;
}
