package yo.host.ui.landscape.organizer.state;

import yo.host.ui.landscape.organizer.model.CategorySelection;

/**
 * A choice dialog's state with the text (content) the dialog shows.
 */
public class CategorySelectionWithMessage extends CategorySelection {
    public CharSequence content;

    public CategorySelectionWithMessage(boolean visible, CharSequence content) {
        super(visible);
        this.content = content;
    }
}
