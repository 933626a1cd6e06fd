package yo.lib.gl.stage.landscape;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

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
    private final File dir;
    private BitmapLoadTask photoTask;

    public LandscapeLoadTask(YoStage yostage, LandscapeInfo info, File dir) {
        this.yostage = yostage;
        this.info = info;
        this.dir = dir;
        setName("LandscapeLoadTask " + info.getId());
    }

    @Override
    protected void doInit() {
        add(new ThreadTask<Void>() {
            @Override
            protected void doRun() {
                try {
                    String text = new String(Files.readAllBytes(new File(dir, MANIFEST_FILE).toPath()), StandardCharsets.UTF_8);
                    info.getManifest().readJson(JsonHelper.parseJsonObject(text));
                } catch (IOException e) {
                    throw new IllegalStateException("no landscape at " + dir, e);
                }
            }
        });
        photoTask = new BitmapLoadTask(new File(dir, PHOTO_FILE).getPath(), false,
                yostage.getRenderer().getTextureCache().getFileSettings().str);
        add(photoTask);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (isSuccess()) {
            landscape = new PhotoLandscape(yostage, info, photoTask.getBitmapData());
        }
    }
}
