package yo.host.ui.landscape.organizer.state;

import yo.host.ui.landscape.organizer.model.DialogState;

/**
 * A choice dialog's state with the text (content) the dialog shows.
 */
public class ChoiceDialogState extends DialogState {
    public CharSequence content;

    /**
     * Visibility is handled by DialogState; this class adds only the text.
     */
    public ChoiceDialogState(boolean visible, CharSequence content) {
        super(visible);
        this.content = content;
    }
}
