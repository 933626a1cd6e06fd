/*
 * Loads a landscape by id and installs it on a YoStage. doInit builds a LandscapeLoadTask through
 * the factory and adds it as the only child, with onLoadFinish as its finish callback; a null id
 * adds nothing. When the load ends without being cancelled, the callback sets the stage's preview
 * flag, hands the loaded landscape to setLandscape, which uses the stub when it is null, and
 * purges the renderer's texture cache.
 */
package yo.lib.gl.stage;

import lib.core.AppLog;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.task.CompositeTask;
import rs.lib.mp.task.Task;
import rs.lib.mp.task.TaskEvent;

import yo.lib.gl.stage.landscape.Landscape;
import yo.lib.gl.stage.landscape.LandscapeLoadTask;
import yo.lib.gl.stage.landscape.LandscapeLoadTaskFactory;

public class YoStageLandscapeSelectTask extends CompositeTask {

    /**
     * Read only when the load finishes, so it must be set before then.
     */
    public boolean preview = false;
    private final YoStage myYoStage;
    private final String myLandscapeId;
    private LandscapeLoadTask myLandscapeLoadTask;
    private Task.Callback onLoadFinish = new Task.Callback() {
        @Override
        public void onFinish(TaskEvent event) {
            if (myLandscapeLoadTask == null) {
                ErrorReporter.report(new IllegalStateException("myLandscapeLoadTask is null"));
                return;
            }
            if (myLandscapeLoadTask.isCancelled()) {
                myLandscapeLoadTask = null;
                return;
            }
            // Preview is flagged only on success; a failed load still passes its landscape field
            // to the stage.
            myYoStage.landscapePreview = preview && myLandscapeLoadTask.isSuccess();
            Landscape landscape = myLandscapeLoadTask.landscape;
            myYoStage.setLandscape(landscape);
            myLandscapeLoadTask = null;

            // The purge runs after setLandscape, once the previous landscape has been replaced.
            myYoStage.getRenderer().getResources().getTextureCache().purge();
        }

    };

    public YoStageLandscapeSelectTask(YoStage yoStage, String landscapeId) {
        myYoStage = yoStage;
        // Ids starting with # are rejected at construction, after the id is added as an
        // error-report parameter.
        if (landscapeId != null && landscapeId.startsWith("#")) {
            ErrorReporter.addParam("landscapeId", landscapeId);
            throw new IllegalArgumentException("unexpected landscape id");
        }
        myLandscapeId = landscapeId;
        setName("YoStageLandscapeSelectTask, landscapeId=" + landscapeId);

    }

    @Override
    protected void doInit() {
        if (myLandscapeId == null) {
            AppLog.info("YoStageLandscapeSelectTask.doInit(), landscapeId=null, skipped");
            return;
        }
        LandscapeLoadTask task = LandscapeLoadTaskFactory.build(myYoStage, myLandscapeId);
        myLandscapeLoadTask = task;
        task.onFinishCallback = onLoadFinish;
        add(task);
    }

    public String getLandscapeId() {
        return myLandscapeId;
    }

}
