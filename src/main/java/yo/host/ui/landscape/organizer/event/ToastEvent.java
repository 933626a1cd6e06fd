package yo.host.ui.landscape.organizer.event;

/**
 * A screen's request that its host show a toast: the text and a Toast length.
 */
public class ToastEvent {
    public final String text;
    /**
     * A Toast length, such as Toast.LENGTH_SHORT.
     */
    public final int duration;

    public ToastEvent(String text, int duration) {
        this.text = text;
        this.duration = duration;
    }
}
