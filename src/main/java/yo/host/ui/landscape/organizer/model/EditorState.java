package yo.host.ui.landscape.organizer.model;

/**
 * Whether the landscape editor is in edit mode, and for which category.
 */
public class EditorState {
    public boolean editing;
    /**
     * Null outside edit mode. The organizer reads null as "author".
     */
    public String categoryId;

    public EditorState(boolean editing, String categoryId) {
        this.editing = editing;
        this.categoryId = categoryId;
    }
}
