package yo.host.ui.location.organizer;

/**
 * How the location search ended: the picked location (null when none was picked), whether the home
 * was picked, whether the locations were changed on the way (deleted, reordered, a new home), and
 * whether the pick becomes the home with the village landscape (the first home search).
 */
public final class LocationOrganizerResult {
    /**
     * Null when nothing was picked, and also for a home pick, where isHome is true and the main
     * screen selects the home itself.
     */
    public final String locationId;
    public final boolean isHome;
    public final boolean isChanged;
    public final boolean useVillageLandscape;

    public LocationOrganizerResult(String locationId, boolean isHome, boolean isChanged, boolean useVillageLandscape) {
        this.locationId = locationId;
        this.isHome = isHome;
        this.isChanged = isChanged;
        this.useVillageLandscape = useVillageLandscape;
    }
}
