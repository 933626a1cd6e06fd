package yo.activity;

/**
 * A row of the overflow menu or the surprises list: its id, an icon (-1 for none) or an emoji,
 * a title and an optional subtitle. The background tells the row's kind: 0 plain, 1 separator,
 * 2 ad, 3 sale.
 */
public class MenuItem {
    public final int id;
    public final int background;
    public int icon;
    public boolean iconColored;
    public String emoji;
    public final String title;
    public String subtitle;

    public MenuItem(int id, int icon, String title) {
        // Background 0 makes a plain row.
        this(id, 0, icon, title);
    }

    public MenuItem(int id, int background, int icon, String title) {
        this.id = id;
        this.background = background;
        this.icon = icon;
        this.title = title;
    }

    public static MenuItem separator() {
        // Id -1, no icon and no title. A separator is told by its background of 1, not by its id.
        return new MenuItem(-1, 1, -1, null);
    }

    @Override
    public String toString() {
        return "MenuItem(id=" + id + ", title=" + title + ")";
    }
}
