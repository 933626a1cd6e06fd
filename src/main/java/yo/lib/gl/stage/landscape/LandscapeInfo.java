package yo.lib.gl.stage.landscape;

import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;

/**
 * What the app knows of one landscape: its id, its manifest and how the user left it turned in
 * each orientation. onChange tells that the user changed it.
 */
public class LandscapeInfo {
    private final String id;
    private final LandscapeManifest manifest = new LandscapeManifest();
    /**
     * Three slots, indexed by orientation directly: 1 portrait, 2 landscape; slot 0 is not named
     * by getOrientationInfo.
     */
    private final OrientationInfo[] orientations = {new OrientationInfo(), new OrientationInfo(), new OrientationInfo()};
    public final Signal<Event> onChange = new Signal<>();

    /**
     * The view's transform the user left, or null for the default.
     */
    public static class OrientationInfo {
        public LandscapeTransform transform;
    }

    private boolean isNew;
    /**
     * True by default: a new info counts as notified until setNotified(false).
     */
    private boolean notified = true;
    private boolean redownloadPending;

    /**
     * Bundled landscapes are named by this prefix and a short name, their folder in the app's
     * assets ("landscape/<short name>").
     */
    public static final String NATIVE_PREFIX = "com.yowindow.";

    public static boolean isNative(String id) {
        // Native is whatever no other test claims; NATIVE_PREFIX is not checked here.
        return !isRemote(id) && !isLocal(id) && !isContentUrl(id);
    }

    public LandscapeInfo(String id) {
        this.id = id;
    }

    /**
     * Ids name a landscape shipped with the app, a file ("file://", or a path), a document
     * ("content://") or a photo landscape on the server ("http(s)://").
     */
    public static boolean isLocal(String id) {
        // A leading "/" counts a plain path as local.
        return id != null && (id.startsWith("file://") || id.startsWith("/"));
    }

    public static boolean isContentUrl(String id) {
        return id != null && id.startsWith("content://");
    }

    public static boolean isRemote(String id) {
        return id != null && (id.startsWith("http://") || id.startsWith("https://"));
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(boolean value) {
        isNew = value;
    }

    public boolean isNotified() {
        return notified;
    }

    public void setNotified(boolean value) {
        notified = value;
    }

    public boolean isRedownloadPending() {
        return redownloadPending;
    }

    public void setRedownloadPending(boolean value) {
        redownloadPending = value;
    }

    /**
     * Tells listeners that the info changed.
     */
    public void apply() {
        // Dispatches a new Event on every call, even when nothing changed.
        onChange.dispatch(Event.create());
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    public boolean hasManifest() {
        // The manifest object always exists; this tells whether it has loaded.
        return manifest.isLoaded();
    }

    /**
     * 1 for portrait, 2 for landscape.
     */
    public OrientationInfo getOrientationInfo(int orientation) {
        // An orientation outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return orientations[orientation];
    }
}
