package yo.host.ui.landscape.organizer.state;

/**
 * Where the list scrolls to show an item: the category's row and the item in it.
 */
public class ItemScrollState {
    public int categoryPosition;
    public int itemPosition;
    public boolean immediate;
    public boolean scrollToCategory;
    public boolean center;

    /**
     * The three flags start false; set them after construction when needed.
     */
    public ItemScrollState(int categoryPosition, int itemPosition) {
        this.categoryPosition = categoryPosition;
        this.itemPosition = itemPosition;
    }

    @Override
    public String toString() {
        // Prints only the two positions, e.g. category=2, item=5.
        return "category=" + categoryPosition + ", item=" + itemPosition;
    }
}
