package yo.activity;

/**
 * A landscape shown instead of the place's own, as a link or the launch asked: back returns to
 * the place's own, and picking a place ends it.
 */
public class SearchController {
    private final MainAppController controller;
    private String landscapeId;

    public SearchController(MainAppController controller, MainFragment fragment) {
        this.controller = controller;
    }

    public void setLandscape(String landscapeId) {
        this.landscapeId = landscapeId;
    }

    /**
     * Back is taken only while a landscape is shown; it is cleared before updateLandscape() runs.
     */
    public boolean handleBackPress() {
        if (landscapeId == null) return false;
        landscapeId = null;
        controller.updateLandscape();
        return true;
    }

    /**
     * Picking any place ends the shown landscape.
     */
    public void onLocationSelected(String locationId, boolean isHome) {
        landscapeId = null;
    }

    public void dispose() {
        landscapeId = null;
    }
}
