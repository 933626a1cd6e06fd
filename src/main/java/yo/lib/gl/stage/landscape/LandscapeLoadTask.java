package yo.lib.gl.stage.landscape;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kit.android.AppContext;
import lib.core.bitmap.BitmapLoadTask;
import rs.lib.mp.json.JsonHelper;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;
import yo.lib.gl.stage.YoStage;
import yo.lib.gl.stage.landscape.photo.PhotoLandscape;

/**
 * Loads a landscape from its folder: the manifest, manifest.json, into the landscape's info, and
 * the picture, photo.jpg, both on the background thread. The landscape is made when both are in.
 * The folder is one of the app's files, or of its assets; a server landscape's files are first
 * downloaded into its folder (ServerLandscapeDownloadTask).
 */
public class LandscapeLoadTask extends CompositeTask {
    public static final String MANIFEST_FILE = "manifest.json";
    public static final String PHOTO_FILE = "photo.jpg";

    /**
     * Set once the task succeeded.
     */
    public Landscape landscape;
    private final YoStage yostage;
    private final LandscapeInfo info;
    private final String dir;
    private final boolean isAsset;
    private BitmapLoadTask photoTask;

    public LandscapeLoadTask(YoStage yostage, LandscapeInfo info, File dir) {
        this(yostage, info, dir.getPath(), false);
    }

    /**
     * @param isAsset whether dir is a folder of the app's assets
     */
    public LandscapeLoadTask(YoStage yostage, LandscapeInfo info, String dir, boolean isAsset) {
        this.yostage = yostage;
        this.info = info;
        this.dir = dir;
        this.isAsset = isAsset;
        setName("LandscapeLoadTask " + info.getId());
    }

    @Override
    protected void doInit() {
        // A server landscape's files must be in its folder before the manifest and the photo are
        // read from it, so its download is added first.
        if (LandscapeInfo.isRemote(info.getId())) {
            add(new ServerLandscapeDownloadTask(info.getId()));
        }
        add(new ThreadTask<Void>() {
            @Override
            protected void doRun() {
                String path = dir + "/" + MANIFEST_FILE;
                // Assets are opened through the context's asset manager, other folders as plain
                // files. A missing manifest in either throws IOException.
                try (InputStream in = isAsset ? AppContext.getInstance().getContext().getAssets().open(path) : Files.newInputStream(new File(path).toPath())) {
                    String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    info.getManifest().readJson(JsonHelper.parseJsonObject(text));
                } catch (IOException e) {
                    // A missing or unreadable manifest fails the whole task, so no landscape is
                    // made.
                    throw new IllegalStateException("no landscape at " + dir, e);
                }
            }
        }, false, SUCCESSIVE);
        // The photo comes from the same folder. It is added successively after the manifest step.
        photoTask = new BitmapLoadTask(dir + "/" + PHOTO_FILE, isAsset,
                yostage.getRenderer().getTextureCache().getFileSettings().str);
        add(photoTask, false, SUCCESSIVE);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (isSuccess()) {
            // This runs only on success. After a failure, landscape stays null.
            landscape = new PhotoLandscape(yostage, info, photoTask.getBitmapData());
        }
    }
}
