package yo.host.ui.landscape.organizer.state;

/**
 * A short message to the user (a toast): its text and Toast duration.
 */
public class ToastMessage {
    public CharSequence text;
    /**
     * Holds a Toast duration constant such as Toast.LENGTH_SHORT.
     */
    public int duration;

    public ToastMessage(CharSequence text, int duration) {
        this.text = text;
        this.duration = duration;
    }
}
