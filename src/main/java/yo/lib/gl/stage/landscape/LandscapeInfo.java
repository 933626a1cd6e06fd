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
     * Bundled landscapes are folders of the app named by this prefix and a short name.
     */
    public static final String NATIVE_PREFIX = "com.example.";

    public static boolean isContentUrl(String id) {
        return id.startsWith("content:");
    }

    public static boolean isLocal(String id) {
        return id.startsWith("file:");
    }

    /**
     * A landscape of the server, named by its address.
     */
    public static boolean isRemote(String id) {
        return id.startsWith("http:") || id.startsWith("https:");
    }

    public static boolean isNative(String id) {
        return !isRemote(id) && !isLocal(id) && !isContentUrl(id);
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

    public boolean hasManifest() {
        return manifest.isLoaded();
    }

    /**
     * 1 for portrait, 2 for landscape.
     */
    public OrientationInfo getOrientationInfo(int orientation) {
        return orientations[orientation];
    }
}
