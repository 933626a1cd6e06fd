package app.styles;

import android.view.ViewGroup;

/**
 * What the main screen's controller does when the action adapters run it later: attach its view
 * to a container, lay its stage out again (invalidate), refresh after loading; and the work it
 * hands to its GL thread: a load and an update.
 */
public interface MainController {
    void attach(ViewGroup container);

    void invalidate();

    void refresh();

    /**
     * LoadTask and UpdateTask run on the GL thread, so they must not touch Android views.
     */
    interface LoadTask {
        void load();
    }

    interface UpdateTask {
        void update();
    }
}
