package yo.lib.gl.stage.landscape;

import android.net.Uri;

import java.io.File;

import kit.android.AppContext;
import yo.landscape.catalog.LandscapeCatalog;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscapeView;

/**
 * Makes the task that loads a landscape by id. An id names the landscape's folder: a bundled
 * landscape's is in the app's assets, a server landscape's is where its download is kept, a
 * "file://" url gives it, any other id is a folder in the app's "landscape" folder.
 */
public final class LandscapeLoadTaskFactory {
    private LandscapeLoadTaskFactory() {
    }

    public static LandscapeLoadTask build(YoStage yostage, String landscapeId) {
        // This is a new info, not the one in LandscapeInfoCollection. The load fills its manifest.
        LandscapeInfo info = new LandscapeInfo(landscapeId);
        // The checks run in this order, so a native id is never taken as a server address or a
        // path.
        if (landscapeId.startsWith(LandscapeInfo.NATIVE_PREFIX)) {
            return new LandscapeLoadTask(yostage, info, getAssetDir(landscapeId), true);
        }
        if (LandscapeInfo.isRemote(landscapeId)) {
            return new LandscapeLoadTask(yostage, info, PhotoLandscapeView.getLandscapeDirForRemoteLandscape(landscapeId).getPath(), false);
        }
        Uri uri = Uri.parse(landscapeId);
        File dir = "file".equals(uri.getScheme()) ? new File(uri.getPath())
                : new File(AppContext.getInstance().getContext().getFilesDir(), "landscape/" + landscapeId);
        return new LandscapeLoadTask(yostage, info, dir);
    }

    /**
     * A bundled landscape's folder in the app's assets.
     */
    public static String getAssetDir(String landscapeId) {
        // If the stripped id is "x", this gives "landscape/x".
        return "landscape/" + LandscapeCatalog.stripNativePrefix(landscapeId);
    }
}
