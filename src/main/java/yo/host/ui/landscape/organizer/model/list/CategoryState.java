package yo.host.ui.landscape.organizer.model.list;

/**
 * A change of a category list: loading, or one category updated, removed or with changed items
 * (itemIndex: the item to show, or -1).
 */
public class CategoryState {
    public boolean loading;
    public String categoryId;
    public boolean updated;
    public boolean removed;
    /**
     * -1 means there is no item to show; it stays -1 unless set.
     */
    public int itemIndex = -1;

    public CategoryState() {
    }

    public CategoryState(String categoryId) {
        this.categoryId = categoryId;
    }
}
