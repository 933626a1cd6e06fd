package yo.host.features;

/**
 * Switches for parts of the screens.
 */
public final class Features {
    /**
     * A banner's landscape opens as a card over the organizer.
     */
    public static boolean cardFragmentEnabled = true;

    /**
     * No instances. Only the static switches are used.
     */
    private Features() {
    }
}
