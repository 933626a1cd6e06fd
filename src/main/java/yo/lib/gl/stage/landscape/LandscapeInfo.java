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
    private final OrientationInfo[] orientations = {new OrientationInfo(), new OrientationInfo(), new OrientationInfo()};
    public final Signal<Event> onChange = new Signal<>();

    /**
     * The view's transform the user left, or null for the default.
     */
    public static class OrientationInfo {
        public LandscapeTransform transform;
    }

    /**
     * An id that is a picture another app lends: a "content://" url.
     */
    public static boolean isContentUrl(String id) {
        return id != null && id.startsWith("content://");
    }

    /**
     * An id that is a folder on this device: a "file://" url.
     */
    public static boolean isLocal(String id) {
        return id != null && id.startsWith("file://");
    }

    public LandscapeInfo(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public LandscapeManifest getManifest() {
        return manifest;
    }

    /**
     * 1 for portrait, 2 for landscape.
     */
    public OrientationInfo getOrientationInfo(int orientation) {
        return orientations[orientation];
    }
}
