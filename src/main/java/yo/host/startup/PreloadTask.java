/*
 * Holds one LocaleLoadTask and reports ready once it has finished. whenReady runs the callback at
 * once if it has, and otherwise registers a one-shot FinishListener. It starts the task only if it
 * has not started, so repeated calls share one run.
 */
package yo.host.startup;

import rs.lib.mp.Runnable;
import rs.lib.mp.Preloader;

public final class PreloadTask extends Preloader {
    private LocaleLoadTask localeTask;

    public PreloadTask() {
        this.localeTask = new LocaleLoadTask();
    }

    @Override
    public boolean isReady() {
        return this.localeTask.isFinished();
    }

    @Override
    public void whenReady(Runnable onReady) {
        if (this.localeTask.isFinished()) {
            onReady.run();
        } else {
            this.localeTask.onFinishSignal.once(new FinishListener(onReady));
            if (!this.localeTask.isStarted()) {
                this.localeTask.start();
            }
        }
    }

    public final LocaleLoadTask getLocaleTask() {
        return this.localeTask;
    }
}
