package yo.widget;

/**
 * A home-screen widget: its id and the location it shows.
 */
public final class WidgetItem {
    public final int id;
    /**
     * Holds the location id; it is saved under "locationId".
     */
    public final String name;

    public WidgetItem(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
