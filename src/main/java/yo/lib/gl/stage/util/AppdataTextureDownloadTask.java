/*
 * Loads a texture from a file fetched by server path: each start or retry builds a composite task
 * whose main step runs, on the app context's thread, the download queue's task (when there is one)
 * and then a file download, one after the other. A successful download records the local file path
 * in bitmapPath, and a successful main step then appends a bitmap load to the same composite,
 * which hands the decoded bitmap to the texture. The composite's finish is turned into done or
 * errorFinish unless it was cancelled. loadTask and bitmapPath are shared across these callbacks,
 * so the download callback must run before afterMainFinish.
 */
package yo.lib.gl.stage.util;

import android.content.Context;

import java.io.File;

import kit.android.AppContext;
import lib.core.AppLog;
import android.graphics.Bitmap;
import lib.core.bitmap.BitmapLoadTask;
import app.download.DownloadQueue;
import app.download.FileDownloadTask;
import rs.lib.platform.storage.FileUtils;
import lib.core.queue.QueueTask;
import lib.core.texture.Task;
import core.gl.display.Texture;

import rs.lib.mp.RsError;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;
import rs.lib.util.MiscUtils;

public final class AppdataTextureDownloadTask extends Task {

    /**
     * Set only by bitmapReadyOnDisk after a download that is neither cancelled nor failed;
     * afterMainFinish throws if it is still null.
     */
    private String bitmapPath;

    /**
     * Composite of the attempt in progress, or null when idle; afterMainFinish appends to it and
     * doCancel cancels it.
     */
    private CompositeTask loadTask;

    private final String serverPath;

    public static final class Builder extends Task.TaskBuilder {
        private final Texture texture;

        private final String serverPath;

        public Builder(final Texture texture, final String serverPath) {
            this.texture = texture;
            this.serverPath = serverPath;
        }

        @Override
        public Task create() {
            return new AppdataTextureDownloadTask(this.texture, this.serverPath);
        }
    }

    private AppdataTextureDownloadTask(final Texture texture, final String serverPath) {
        super(texture);
        this.serverPath = serverPath;
        // A retry goes through doRetry, which rebuilds the whole attempt, download included.
        setUserCanRetryAfterError(true);
    }

    /**
     * Runs only after the main step succeeds, and adds the bitmap load to the current composite so
     * it belongs to this attempt.
     */
    private final void afterMainFinish() {
        String actualBitmapPath = this.bitmapPath;
        if (actualBitmapPath == null) {
            throw new IllegalStateException("lateinit property bitmapPath has not been initialized");
        }
        String fileSettingsValue = this.texture.getTextureManager().getFileSettings().str;
        final BitmapLoadTask bitmapTask = new BitmapLoadTask(actualBitmapPath, false, fileSettingsValue);
        bitmapTask.onFinishCallback = new Task.Callback() {
            @Override
            public void onFinish(final TaskEvent event) {
                // A cancelled or failed bitmap load leaves the texture unchanged.
                if (!bitmapTask.isCancelled() && bitmapTask.isSuccess()) {
                    Bitmap bitmapData = bitmapTask.getBitmapData();
                    if (bitmapData == null) {
                        throw new IllegalStateException("Required value was null.");
                    }
                    texture.setPixelBuffer(bitmapData, bitmapPath, false);
                }
            }
        };
        CompositeTask currentLoadTask = this.loadTask;
        if (currentLoadTask == null) {
            String message = "Required value was null.";
            throw new IllegalStateException(message);
        }
        currentLoadTask.add(bitmapTask);
    }

    private final void bitmapReadyOnDisk(FileDownloadTask fileDownloadTask) {
        File targetFile = fileDownloadTask.getTargetFile();
        if (targetFile == null) {
            throw new IllegalStateException("Required value was null.");
        }
        String path = targetFile.getPath();
        this.bitmapPath = path;
    }

    private final FileDownloadTask createDownloadTask() {
        // The URL is a fixed host plus serverPath, passed through YoServer.resolve.
        String url = app.location.server.YoServer.resolve("http://appdata.weather-app.example/" + this.serverPath);
        // The same derived name is used under the files dir and the secondary dir, but the
        // download task receives only the two parent directories.
        final String fileName = MiscUtils.toFileName("appdata/" + this.serverPath);
        Context context = AppContext.companion.get().getContext();
        final File file = new File(context.getFilesDir(), fileName);
        final File secondaryFile = new File(FileUtils.getSecondaryDir(context), fileName);
        final FileDownloadTask fileDownloadTask = new FileDownloadTask(url, file.getParentFile());
        fileDownloadTask.secondaryDir = secondaryFile.getParentFile();
        // The download is added to DownloadQueue only when it signals start.
        fileDownloadTask.onStartSignal.subscribe(new DownloadStartListener(fileDownloadTask));
        fileDownloadTask.onFinishCallback = new Task.Callback() {
            @Override
            public void onFinish(final TaskEvent event) {
                AppLog.i("downloadTask=" + fileDownloadTask);
                if (!fileDownloadTask.isCancelled() && fileDownloadTask.getError() == null) {
                    AppdataTextureDownloadTask.this.bitmapReadyOnDisk(fileDownloadTask);
                }
            }
        };
        return fileDownloadTask;
    }

    private final void load() {
        // A new composite per attempt, stored before start so the callbacks below can reach it.
        final CompositeTask task = new CompositeTask();
        this.loadTask = task;
        task.setName("AppdataTextureDownloadTask.loadTask");
        task.onFinishCallback = new Task.Callback() {
            @Override
            public void onFinish(final TaskEvent event) {
                // Cleared before reporting, so a doCancel that comes later finds nothing to
                // cancel.
                AppdataTextureDownloadTask.this.loadTask = null;
                RsError error = task.getError();
                // A cancelled composite reports neither done nor an error.
                if (!task.isCancelled()) {
                    if (error != null) {
                        AppdataTextureDownloadTask.this.errorFinish(error);
                    } else {
                        AppdataTextureDownloadTask.this.done();
                    }
                }
            }
        };
        // The builder runs when the thread task runs; in "successive" mode the queue task finishes
        // before the download starts.
        final ThreadTask mainTask = new ThreadTask(AppContext.companion.get().thread, new rs.lib.mp.task.TaskBuilder() {
            @Override
            public CompositeTask build() {
                CompositeTask composite = new CompositeTask();
                composite.setName("AppdataTextureDownloadTask.c");
                QueueTask queueTask = DownloadQueue.instance.getQueueTask();
                if (queueTask != null) {
                    composite.add(queueTask, false, "successive");
                }
                composite.add(AppdataTextureDownloadTask.this.createDownloadTask(), false, "successive");
                return composite;
            }
        });
        mainTask.onFinishCallback = new Task.Callback() {
            @Override
            public void onFinish(final TaskEvent event) {
                if (mainTask.isSuccess()) {
                    AppdataTextureDownloadTask.this.afterMainFinish();
                }
            }
        };
        task.add(mainTask);
        task.start();
    }

    @Override
    protected void doCancel() {
        // Only a running composite is cancelled, but the reference is cleared either way.
        CompositeTask task = this.loadTask;
        if (task != null) {
            if (task.isRunning()) {
                task.cancel();
            }
            this.loadTask = null;
        }
    }

    @Override
    protected void doRetry(boolean manual) {
        load();
    }

    @Override
    protected void doStart() {
        load();
    }
}
