/*
 * A progress indicator's state: whether shown, its text, and whether it can be cancelled.
 */
package yo.host.ui.landscape.organizer.state;

public class ProgressState {
    public boolean visible;
    public CharSequence text;
    public boolean cancelable;

    public ProgressState(boolean visible) {
        this.visible = visible;
    }
}
