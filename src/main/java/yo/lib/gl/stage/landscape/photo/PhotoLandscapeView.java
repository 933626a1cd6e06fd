package yo.lib.gl.stage.landscape.photo;

import java.io.File;

import module.landscape.data.server.photo.ServerLandscapeDirs;

/**
 * Where a photo landscape's files lie.
 */
public final class PhotoLandscapeView {
    private PhotoLandscapeView() {
    }

    /**
     * The folder of a server landscape, named by its short id among the server landscapes'
     * folders, as the stage keeps its download (LandscapeLoadTaskFactory).
     */
    public static File getLandscapeDirForRemoteLandscape(String landscapeId) {
        // Two ids with the same last part share one folder.
        return new File(ServerLandscapeDirs.getDirPath(), PhotoLandscape.parseShortId(landscapeId));
    }
}
