package yo.host.migration;

import android.content.ContentResolver;
import android.content.Context;

import androidx.documentfile.provider.DocumentFile;


import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.functions.Function1;

import kit.android.AppContext;
import lib.core.AppLog;
import androidx.core.content.ContextCompat;

import rs.lib.mp.DebugFlags;
import rs.lib.mp.task.TaskEvent;
import rs.lib.mp.task.ThreadTask;

import yo.host.AppHost;
import yo.host.startup.prefs.Prefs;
import yo.host.ui.landscape.LandscapeStorage;
import yo.valdero.core.LandscapePaths;

public class MoveLandscapesToPermittedStorageTask extends ThreadTask {
    /**
     * Keys come from MovedFile.getUri; the map is cleared at the start of each run.
     */
    private Map<String, MoveLandscapesToPermittedStorageTask.MovedFile> movedFiles = new HashMap();
    private Context context = AppContext.instance().getContext();
    private LandscapeIdReplacer replacer = new LandscapeIdReplacer();

    public MoveLandscapesToPermittedStorageTask() {
    }

    public static boolean isMoveNeeded(Context context) {
        // checkSelfPermission returns 0 for PERMISSION_GRANTED.
        return AppHost.getInstance().getModel().getLandscapeStorage().isEnabled() && !Prefs.getBoolean("landscape_moved_to_storage", false) && ContextCompat.checkSelfPermission(context, "android.permission.READ_EXTERNAL_STORAGE") == 0;
    }

    private String uriOf(String path) {
        // Valid only for keys present in movedFiles; doFinish calls it only after containsKey
        // returned true.
        return this.movedFiles.get(path).document.getUri().toString();
    }

    private void moveFiles(File path, DocumentFile toFolder) {
        File[] children = path.listFiles();
        // listFiles returns null when the path is not a readable directory, and then nothing is
        // moved.
        if (children != null) {
            int numFiles = children.length;

            for(int i = 0; i < numFiles; ++i) {
                File file = children[i];
                // Subdirectories are skipped, so the scan is not recursive; the name test is the
                // plain suffix "yla".
                if (!file.isDirectory() && file.getName().endsWith("yla")) {
                    AppLog.logFormat("MoveLandscapesToPermittedStorageTask", "doRun: copying %s", file.getAbsolutePath());
                    DocumentFile created;
                    // On a name clash the copy is named by System.currentTimeMillis() plus ".yla",
                    // so the existing document is kept.
                    if (toFolder.findFile(file.getName()) != null) {
                        created = toFolder.createFile("application/yowindow", System.currentTimeMillis() + ".yla");
                    } else {
                        created = toFolder.createFile("application/yowindow", file.getName());
                    }

                    DocumentFile target = created;

                    try {
                        ContentResolver dstContentResolver = this.context.getContentResolver();
                        // try-with-resources closes both streams even when the transfer fails.
                        try (FileInputStream in = new FileInputStream(file); OutputStream fos = dstContentResolver.openOutputStream(target.getUri())) {
                            in.transferTo(fos);
                        }
                        MoveLandscapesToPermittedStorageTask.MovedFile mf = new MoveLandscapesToPermittedStorageTask.MovedFile(file, target);
                        this.movedFiles.put(mf.getUri(), mf);
                    } catch (IOException e) {
                        if (DebugFlags.isDebug) {
                            throw new Error(e);
                        }

                        AppLog.reportError(e);
                        continue;
                    }

                    // The source is deleted only after the copy succeeded and was recorded.
                    file.delete();
                }
            }

        }
    }

    public Map<String, MoveLandscapesToPermittedStorageTask.MovedFile> getMovedFiles() {
        return this.movedFiles;
    }

    @Override
    protected void doFinish(TaskEvent e) {
        // The replacer runs only when something moved; each matching id maps to the URI of its
        // document.
        if (!this.movedFiles.isEmpty()) {
            this.replacer.replaceLandscapeIds(new Function1<String, Boolean>() {
                @Override
                public final Boolean invoke(String it) {
                    return MoveLandscapesToPermittedStorageTask.this.getMovedFiles().containsKey(it);
                }
            }, new Function1<String, String>() {
                @Override
                public final String invoke(String it) {
                    return MoveLandscapesToPermittedStorageTask.this.uriOf(it);
                }
            });
        }
    }

    @Override
    protected void doRun() {
        AppLog.logTagged("MoveLandscapesToPermittedStorageTask", "doRun");
        this.movedFiles.clear();
        LandscapeStorage landscapeStore = AppHost.getInstance().getModel().getLandscapeStorage();
        LandscapePaths lsnsPath = new LandscapePaths(this.context);
        DocumentFile myFolder = landscapeStore.getFolder(LandscapeStorage.FolderType.MY);
        // Without a MY folder nothing moves and the flag stays unset.
        if (myFolder == null) {
            return;
        } else {
            String path = lsnsPath.getPath(1);
            this.moveFiles(new File(path), myFolder);
            DocumentFile importedFolder = landscapeStore.getFolder(LandscapeStorage.FolderType.IMPORTED);
            // Without an IMPORTED folder the MY files are already moved but the flag stays unset;
            // a later run finds those originals gone.
            if (importedFolder == null) {
                return;
            } else {
                path = lsnsPath.getPath(4);
                this.moveFiles(new File(path), importedFolder);
                Prefs.setBoolean("landscape_moved_to_storage", true);
            }
        }
    }

    public static class MovedFile {
        private File file;
        public DocumentFile document;

        public MovedFile(File file, DocumentFile document) {
            this.file = file;
            this.document = document;
        }

        public String getUri() {
            return String.format("file://%s", this.file.getAbsolutePath());
        }
    }
}
