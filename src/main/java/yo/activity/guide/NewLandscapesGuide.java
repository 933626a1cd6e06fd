package yo.activity.guide;

/**
 * Shows the new landscapes: the landscape organizer opens.
 */
public class NewLandscapesGuide extends Guide {
    public NewLandscapesGuide(GuideController controller) {
        super(controller);
    }

    @Override
    protected void doStart() {
        controller.fragment.getLandscapeController().openLandscapeOrganizer(null, null);
        // Finishes at once; the organizer stays open.
        finish();
    }
}
