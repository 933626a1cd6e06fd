/*
 * Keeps one UTF-8 text file, lazily creating a shared default at options.json in the app's files
 * folder. Writes go to a sibling .tmp file, which is then renamed onto the target. I/O failures
 * surface as unchecked RuntimeExceptions.
 */
package rs.lib.mp.storage;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import kit.android.AppContext;

/**
 * A text file in the app's files folder; the default one holds the options.
 */
public final class Storage {
    private static Storage defaultStorage;
    private final File file;

    public Storage(File file) {
        this.file = file;
    }

    /**
     * Synchronized so concurrent first calls share one instance.
     */
    public static synchronized Storage getDefault() {
        if (defaultStorage == null) {
            defaultStorage = new Storage(new File(AppContext.getInstance().getContext().getFilesDir(), "options.json"));
        }
        return defaultStorage;
    }

    /**
     * Deletes what the storage holds.
     */
    public static void reset(Storage storage) {
        // The delete result is ignored; once the file is gone, read returns null.
        storage.file.delete();
    }

    /**
     * The text, null when nothing was written.
     */
    public String read() {
        try {
            // A missing file gives null rather than an empty string, so callers can tell never
            // written from written empty.
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void write(String text) {
        try {
            File tmp = new File(file.getPath() + ".tmp");
            Files.write(tmp.toPath(), text.getBytes(StandardCharsets.UTF_8));
            if (!tmp.renameTo(file)) {
                throw new IOException("rename failed: " + file);
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
