package yo.host.ui.landscape.organizer.model;

import java.util.List;

import base.lib.item.CheckableItem;

/**
 * What a choice or confirmation dialog shows: whether it is up, its message and, for a choice,
 * the rows and the selected one.
 */
public class DialogState {
    public boolean visible;
    public CharSequence message;
    /**
     * -1 means no row is selected.
     */
    public int selectedIndex = -1;
    /**
     * Null unless the dialog is a choice.
     */
    public List<CheckableItem> items;

    public DialogState() {
    }

    public DialogState(boolean visible) {
        this.visible = visible;
    }

    public boolean isVisible() {
        return visible;
    }
}
