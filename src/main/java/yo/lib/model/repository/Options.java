package yo.lib.model.repository;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.mp.Platform;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.storage.Storage;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;

/**
 * The user's options: one JSON tree read from the default storage. invalidate() marks it changed:
 * listeners hear onChange, and a save is posted to the main thread; onBeforeSave lets parts write
 * their nodes first, and the write runs as a task announced through onSaveTaskLaunch.
 */
public final class Options {
    private static Options instance;
    public final Signal<Event> onChange = new Signal<>();
    public final Signal<Event> onBeforeSave = new Signal<>();
    public final Signal<TaskEvent> onSaveTaskLaunch = new Signal<>();
    private JSONObject json;
    private int modifications;
    private boolean mainThreadProtection;
    private boolean savePending;

    private Options() {
        String text = Storage.getDefault().read();
        try {
            json = text != null ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            // An unreadable file starts the options empty; the next save overwrites it.
            json = new JSONObject();
        }
    }

    /**
     * Synchronized so that one instance is created; getWrite returns the same one.
     */
    public static synchronized Options getRead() {
        if (instance == null) {
            instance = new Options();
        }
        return instance;
    }

    public static Options getWrite() {
        return getRead();
    }

    public JSONObject getJson() {
        return json;
    }

    /**
     * Changes are saved only while modifications are enabled; calls nest.
     */
    public void enableModifications() {
        // A counter: each enable needs one disable, and saving needs a positive count.
        modifications++;
    }

    public void disableModifications() {
        modifications--;
    }

    public void enableMainThreadProtection() {
        mainThreadProtection = true;
    }

    public void invalidate() {
        if (mainThreadProtection) {
            // With protection on, invalidate must run on the thread controller's thread.
            Platform.getThreadController().checkThread();
        }
        // Listeners hear every change, even when no save follows.
        onChange.dispatch(Event.create());
        // At most one save waits at a time; several invalidations before it runs give one save.
        if (modifications <= 0 || savePending) {
            return;
        }
        savePending = true;
        Platform.getThreadController().post(this::save);
    }

    private void save() {
        // Cleared first, so an invalidation during onBeforeSave posts another save.
        savePending = false;
        onBeforeSave.dispatch(Event.create());
        // The text is taken before the task starts; later edits go into the next save.
        String text = json.toString();
        ThreadTask<Object> task = new ThreadTask<Object>() {
            @Override
            protected void doRun() {
                Storage.getDefault().write(text);
            }
        };
        task.setName("save options");
        // Listeners get the task before it starts.
        onSaveTaskLaunch.dispatch(new TaskEvent("start", task));
        task.start();
    }
}
