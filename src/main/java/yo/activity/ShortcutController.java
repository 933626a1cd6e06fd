package yo.activity;

import mobile.domain.model.app.landscape.LandscapeUrls;

/**
 * Opens what the landscape site's links name: a landscape is shown, a showcase category opens
 * in the organizer, a card opens for its landscape.
 */
public class ShortcutController {
    private LandscapeController landscapeController;

    public ShortcutController(LandscapeController landscapeController) {
        this.landscapeController = landscapeController;
    }

    /**
     * The controller can be replaced; each open goes to the one set last.
     */
    public void setLandscapeController(LandscapeController landscapeController) {
        this.landscapeController = landscapeController;
    }

    /**
     * LandscapeUrls.getId takes the id from the link; which method is called decides what opens.
     */
    public void openLandscapeLink(String url) {
        landscapeController.showLandscape(LandscapeUrls.getId(url));
    }

    public void openShowcaseLink(String url) {
        // The id names the showcase category; the second argument stays null.
        landscapeController.openLandscapeOrganizer(LandscapeUrls.getId(url), null);
    }

    public void openCard(String url, String source) {
        landscapeController.openCard(LandscapeUrls.getId(url));
    }
}
