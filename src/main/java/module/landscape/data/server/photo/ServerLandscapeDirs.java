package module.landscape.data.server.photo;

import java.io.File;

import kit.android.AppContext;

/**
 * Where the photo landscapes downloaded from the server are kept: one folder per landscape, named
 * by its short id.
 */
public final class ServerLandscapeDirs {
    private ServerLandscapeDirs() {
    }

    public static String getDirPath() {
        // The folder is under the app's private files directory, so it needs no storage permission
        // and goes away with the app.
        return new File(AppContext.getInstance().getContext().getFilesDir(), "landscapes/server").getPath();
    }

    /**
     * The id of the server landscape a folder holds.
     */
    public static String toLandscapeId(String dirName) {
        // This prefix must match LandscapeUrls' landscape prefix, so the id equals
        // LandscapeUrls.createUrl(dirName).
        return "https://landscape.skyapp.example/l/" + dirName;
    }
}
