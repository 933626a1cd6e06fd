package yo.lib.gl.stage.landscape;

/**
 * One view of a landscape: its id, its picture's rotation in degrees (a multiple of 90) and the
 * photo's author (empty when none) and page.
 */
public class LandscapeViewInfo {
    /**
     * Matches the id of a view in the manifest's "views".
     */
    public static final String ID_NIGHT = "night";
    private int rotation;
    /**
     * -1 means no conflict level.
     */
    private int hudConflictLevel = -1;
    private String id;
    /**
     * Empty, never null, when there is no author.
     */
    private String photoAuthor = "";
    /**
     * Null when there is no page.
     */
    private String photoUrl;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPhotoAuthor() {
        return photoAuthor;
    }

    public void setPhotoAuthor(String photoAuthor) {
        this.photoAuthor = photoAuthor;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public int getRotation() {
        return rotation;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * The land's y, in its pixels, below which the HUD's text is hard to read over the picture;
     * -1 for none.
     */
    public int getHudConflictLevel() {
        return hudConflictLevel;
    }

    public void setHudConflictLevel(int level) {
        hudConflictLevel = level;
    }
}
