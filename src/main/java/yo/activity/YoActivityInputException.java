package yo.activity;

/**
 * An intent asked the main screen for something it can't show.
 */
public class YoActivityInputException extends Exception {
    /**
     * A checked exception; the message names what was asked for.
     */
    public YoActivityInputException(String message) {
        super(message);
    }
}
