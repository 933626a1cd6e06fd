/*
 * Runs on a task thread and saves the manifest, then the picture, of one server landscape into the
 * landscape's local folder. A failed fetch or write ends the run with an IllegalStateException
 * that names the landscape id and wraps the IOException.
 */
package yo.lib.gl.stage.landscape;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import rs.lib.mp.task.ThreadTask;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;
import yo.lib.model.landscape.LoadShowcaseTask;

/**
 * Downloads a server landscape's manifest and picture from its address into its folder
 * (PhotoLandscapeView.getLandscapeDirForRemoteLandscape), each unless it is there already.
 */
public class ServerLandscapeDownloadTask extends ThreadTask<Void> {
    private final String landscapeId;

    public ServerLandscapeDownloadTask(String landscapeId) {
        this.landscapeId = landscapeId;
        setName("ServerLandscapeDownloadTask " + landscapeId);
    }

    @Override
    protected void doRun() {
        File dir = PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeId);
        for (String name : new String[]{LandscapeLoadTask.MANIFEST_FILE, LandscapeLoadTask.PHOTO_FILE}) {
            File file = new File(dir, name);
            // Only the file's presence is checked, so a file already on disk is kept as it is and
            // is not fetched again.
            if (file.exists()) continue;
            try {
                // Trailing slashes are stripped before one slash and the file name are appended,
                // so an id such as "a/b//" fetches "a/b/" plus the name.
                byte[] bytes = LoadShowcaseTask.fetch(landscapeId.replaceAll("/+$", "") + "/" + name);
                // The folder is made only after a fetch has returned bytes, so a failed fetch
                // creates no new folder.
                dir.mkdirs();
                Files.write(file.toPath(), bytes);
            } catch (IOException e) {
                throw new IllegalStateException("can't download " + landscapeId, e);
            }
        }
    }
}
