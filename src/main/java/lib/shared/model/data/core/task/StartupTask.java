package lib.shared.model.data.core.task;

import java.io.File;

import kit.android.AppContext;
import rs.lib.mp.task.ThreadTask;

/**
 * Makes sure the app's folders for downloaded data exist before anything writes there.
 */
public final class StartupTask extends ThreadTask<Object> {
    @Override
    protected void doRun() {
        File files = AppContext.getInstance().getContext().getFilesDir();
        // mkdirs also makes missing parents and does nothing when the folder exists.
        new File(files, "landscapes").mkdirs();
        new File(files, "appdata").mkdirs();
    }
}
