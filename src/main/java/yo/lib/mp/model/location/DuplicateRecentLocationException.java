package yo.lib.mp.model.location;

/**
 * A location id met twice in the recent locations.
 */
public class DuplicateRecentLocationException extends IllegalStateException {
    /**
     * Unchecked, like IllegalStateException.
     */
    public DuplicateRecentLocationException(String message) {
        super(message);
    }
}
