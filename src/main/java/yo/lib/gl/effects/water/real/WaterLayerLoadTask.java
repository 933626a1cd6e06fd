/*
 * Loads the wave animation data for a water layer by downloading a zip archive and passing its
 * unpacked directory to the layer. doInit adds one ThreadTask whose builder posts a file-usage
 * mark to the background thread and builds a group that first runs the download queue's wait task,
 * when there is one, and then the zip download. The builder stores that download in animTask, and
 * doFinish reads it on success, so the builder must have run before the task finishes. doStart
 * posts a callback through the stage's thread controller that hands this task to the landscape's
 * contentLoadTaskStart, and throws if the landscape view has no stage.
 */
package yo.lib.gl.effects.water.real;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import app.download.DownloadQueue;
import app.download.ZipDownloadTask;
import lib.core.queue.QueueTask;

import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskBuilder;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;

import yo.lib.model.appdata.AppdataRepository;
import yo.lib.model.repository.YoRepository;

public final class WaterLayerLoadTask extends CompositeTask {
    private final String dirPath;
    private final String serverDirUrl;
    /**
     * Version index shared by the usage-mark path and the download task, so both refer to the same
     * archive; index 0 gives the path water/anim_0.
     */
    private int animVersionIndex;
    /**
     * Assigned only inside the builder in doInit and read by doFinish.
     */
    private ZipDownloadTask animTask;
    private final WaterLayer waterLayer;

    public WaterLayerLoadTask(WaterLayer waterLayer) {
        super();
        this.waterLayer = waterLayer;
        serverDirUrl = app.location.server.YoServer.resolve("http://appdata.skyview.example/water");
        dirPath = "appdata/water";
    }

    /**
     * Asserts it runs on the background thread, then marks the archive path with the texture
     * expiration age in the appdata repository.
     */
    private final void markFileUsage() {
        rs.lib.mp.Platform.getBackgroundThread().checkThread();
        String path = "water/anim_" + this.animVersionIndex;
        long expirationAge = AppdataRepository.TEXTURE_EXPIRATION_AGE_MS;
        YoRepository.INSTANCE.getAppDataRepository().markFileUsage(path, expirationAge);
    }

    @Override
    protected void doFinish(TaskEvent e) {
        if (this.isSuccess()) {
            WaterLayer waterLayer = this.waterLayer;
            // On success the builder has already run, so animTask is set and its target directory
            // holds the unpacked archive.
            String absolutePath = animTask.getTargetDir().getAbsolutePath();
            waterLayer.loadGeoWavesAnimationData(absolutePath);
        }
        super.doFinish(e);
    }

    @Override
    protected void doInit() {
        // File usage is marked on the background thread, because markFileUsage asserts that
        // thread; the download group is built on the main thread, as downloads must be.
        add(new ThreadTask(rs.lib.mp.Platform.getThreadController(), new TaskBuilder() {
            @Override
            public Task build() {
                rs.lib.mp.Platform.getBackgroundThread().post(WaterLayerLoadTask.this::markFileUsage);
                CompositeTask group = new CompositeTask();
                group.setName("AppdataTextureDownloadTask.c");
                QueueTask queueTask = DownloadQueue.Companion.getWaitTask();
                // With no wait task the group holds only the download.
                if (queueTask != null) {
                    // Added before the download, so the wait comes first in the group.
                    group.add(queueTask, false, "successive");
                }
                WaterLayerLoadTask waterLayerLoadTask=WaterLayerLoadTask.this;
                ZipDownloadTask zipDownloadTask = new ZipDownloadTask("anim",animVersionIndex,serverDirUrl, dirPath) ;
                waterLayerLoadTask.animTask = zipDownloadTask;
                group.add(animTask, false, "successive");
                return group;
            }
        }));
    }

    @Override
    protected void doStart() {
        super.doStart();
        // The content-load callback is posted through the stage's thread controller, so a view
        // without a stage cannot proceed.
        rs.lib.mp.display.DisplayObject stage = this.waterLayer.getLandscapeView().getStage();
        if (stage == null) {
            throw new IllegalStateException("Required value was null.");
        }
        // Local Function0 adapter, because the thread controller's post takes a Function0; invoke
        // runs the call and returns Unit.
        class StartContentLoad extends Lambda implements Function0 {
            StartContentLoad() {
                super(0);
            }

            @Override
            public Object invoke() {
                startContentLoad();
                return Unit.INSTANCE;
            }

            public final void startContentLoad() {
                WaterLayerLoadTask.this.getWaterLayer().getLandscapeView().getLandscape().contentLoadTaskStart(WaterLayerLoadTask.this);
            }
        }

        stage.getThreadController().post(new StartContentLoad());
    }

    public final WaterLayer getWaterLayer() {
        return this.waterLayer;
    }
}
