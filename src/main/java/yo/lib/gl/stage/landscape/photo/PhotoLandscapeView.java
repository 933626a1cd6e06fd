package yo.lib.gl.stage.landscape.photo;

import java.io.File;

import kit.android.AppContext;

/**
 * Where a photo landscape's files lie.
 */
public final class PhotoLandscapeView {
    private PhotoLandscapeView() {
    }

    /**
     * The folder of a server landscape, named by its id in the app's "landscape" folder, as the
     * stage loads it (LandscapeLoadTaskFactory).
     */
    public static File getLandscapeDirForRemoteLandscape(String landscapeId) {
        return new File(AppContext.getInstance().getContext().getFilesDir(), "landscape/" + landscapeId);
    }
}
