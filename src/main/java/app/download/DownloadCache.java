package app.download;

import java.util.HashMap;

/**
 * The master tasks now running, by url, so clients asking for one url share one download. A master
 * task adds itself when it starts and removes itself when it finishes. Main thread only.
 */
public final class DownloadCache {
    private static final DownloadCache instance = new DownloadCache();
    private final HashMap<String, FileDownloadMasterTask> tasks = new HashMap<>();

    public static DownloadCache getInstance() {
        return instance;
    }

    public FileDownloadMasterTask findTask(String url) {
        return tasks.get(url);
    }

    public void add(FileDownloadMasterTask task) {
        // A second task for the same url replaces the first in the map.
        tasks.put(task.getUrl(), task);
    }

    public void remove(FileDownloadMasterTask task) {
        // Removes the entry only if this task is still the one under its url, so a finished task
        // never drops a newer task for that url.
        if (tasks.get(task.getUrl()) == task) {
            tasks.remove(task.getUrl());
        }
    }
}
