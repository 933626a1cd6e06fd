/*
 * Checks the landscape import task on zip archives built on the fly in the app's cache, where each
 * entry holds its own name as content. Each test starts the task on a file Uri and polls it until
 * it finishes. An archive whose manifest sits under a top folder ends with no error and a file Uri
 * to a folder holding that folder's entries. An archive without a manifest ends with an error and
 * keeps the Uri of the archive itself.
 */
package yo.host.ui.landscape.importer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import yo.lib.mp.model.location.Fixtures;

@RunWith(RobolectricTestRunner.class)
public class LandscapeImportTaskTest {
    /**
     * Writes town.yla from the given entry names, runs the import to its end and returns the
     * finished task; each call rewrites the same cache file.
     */
    private LandscapeImportTask importFile(String... entries) throws Exception {
        Fixtures.serve();
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "town.yla");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String name : entries) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        LandscapeImportTask task = new LandscapeImportTask(Uri.fromFile(file));
        task.start();
        // The task can finish off this thread, so getError and getUri are read only after
        // isFinished holds.
        Fixtures.await(task::isFinished);
        return task;
    }

    @Test
    public void aLandscapeFileBecomesAFolderTheStageLoads() throws Exception {
        // The entries sit under town/, yet both files are then looked for directly in the result
        // folder, so the top folder's contents become the landscape folder.
        LandscapeImportTask task = importFile("town/manifest.json", "town/photo.jpg");
        assertEquals(null, task.getError());
        assertEquals("file", task.getUri().getScheme());
        File dir = new File(task.getUri().getPath());
        assertTrue(new File(dir, "manifest.json").isFile());
        assertTrue(new File(dir, "photo.jpg").isFile());
    }

    @Test
    public void aFileWithoutAManifestIsAnError() throws Exception {
        LandscapeImportTask task = importFile("photo.jpg");
        assertNotNull(task.getError());
        assertEquals("file", task.getUri().getScheme());
        assertTrue(task.getUri().getPath().endsWith("town.yla"));
    }
}
