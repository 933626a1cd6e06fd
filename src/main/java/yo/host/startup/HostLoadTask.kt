/*
 * Builds the host's startup work as one composite task that loads locales, loads the model, and
 * runs a service task and a startup task. When model loading finishes, an optional migration step
 * and a thread task that builds the model are chained as successive children. When that thread
 * task finishes, the model is started, migration tasks are added, and two workers are enqueued.
 */
package yo.host.startup

import kit.android.AppContext
import rs.lib.mp.Platform
import rs.lib.mp.task.ThreadTask
import lib.shared.model.data.core.task.StartupTask
import rs.lib.mp.locale.Localization
import rs.lib.mp.task.CompositeTask
import rs.lib.mp.task.Task
import rs.lib.mp.task.TaskEvent
import yo.host.AppHost
import yo.host.ServiceTask
import yo.host.app.LocaleTask
import yo.host.migration.MigrationTask
import yo.host.migration.MigrationTaskFactory
import yo.host.model.loader.ModelLoadTask
import yo.host.worker.CheckShowcaseVersionWorker
import yo.host.worker.WeatherCachePurgeWorker
import yo.host.worker.WorkerQueue

class HostLoadTask : CompositeTask() {

    /**
     * Runs only after initModel has stored the new model on the host, so the model read here is
     * the one just built.
     */
    private val finishListener = object: Task.Callback {
        override fun onFinish(e: TaskEvent) {
            AppHost.getInstance().model.start()
            addMigrationTasks()
            CheckShowcaseVersionWorker.enqueue(AppHost.getInstance().context)
            WeatherCachePurgeWorker.enqueue(AppHost.getInstance().context)
        }
    }

    /**
     * Wraps whatever the factory adds in a single composite child, so any number of migrations
     * join as one unit.
     */
    private fun addMigrationTasks() {
        val task = CompositeTask()
        MigrationTaskFactory().addMigrationTasks(task)
        add(task)
    }

    private fun initModel() {
        val model = LocationBootstrap()
        model.initialize()
        val settings = model.settings;
        // The license type is set before the model is published, so the host never holds a model
        // without it.
        settings.setLicenseType(LocationBootstrap.licenseType)

        AppHost.getInstance().setModel(model)
    }

    override fun doInit() {
        // doInit() may only run once per process
        if (initialized) throw IllegalStateException("HostLoadTask.doInit() already seen")
        // The flag lives in the companion object, so a second HostLoadTask in the same process
        // also throws.
        initialized = true
        val host = AppHost.getInstance()
        val appStatusTracker = host.appStatus
        add(LocaleTask(appStatusTracker), true)
        // The cast throws ClassCastException if asyncAccess is not a PreloadTask.
        add((Localization.asyncAccess as PreloadTask).localeTask, true)
        val modelLoadTask = ModelLoadTask()
        add(modelLoadTask, true)
        modelLoadTask.onFinishCallback = object: Task.Callback {
            override fun onFinish(event: TaskEvent) {
                val migrationTask = MigrationTask()
                // Migration is queued only when needed; otherwise model initialization follows
                // model loading directly.
                if (migrationTask.need) {
                    add(migrationTask, false, "successive")
                }
                // The model reads the database on the main thread.
                val initTask = object : ThreadTask<Any?>(Platform.getThreadController(), null) {
                    override fun doRun() {
                        initModel()
                    }
                }
                add(initTask, false, "successive")
                initTask.onFinishCallback = finishListener

            }
        }
        add(ServiceTask())
        WorkerQueue.bind(AppContext.getDefault().getAppPreferences())
        add(StartupTask())
    }


    companion object {
        private var initialized = false
    }
}
