package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;

import kit.android.AppContext;
import yo.lib.gl.stage.YoStage;

/**
 * Makes the task that loads a landscape by id. An id names the landscape's folder: a "file://"
 * url gives it, any other id is a folder in the app's "landscape" folder.
 */
public final class LandscapeLoadTaskFactory {
    private LandscapeLoadTaskFactory() {
    }

    public static LandscapeLoadTask build(YoStage yostage, String landscapeId) {
        Uri uri = Uri.parse(landscapeId);
        File dir = "file".equals(uri.getScheme()) ? new File(uri.getPath())
                : new File(AppContext.getInstance().getContext().getFilesDir(), "landscape/" + landscapeId);
        return new LandscapeLoadTask(yostage, new LandscapeInfo(landscapeId), dir);
    }
}
