/*
 * Exercises the download tasks against a MockWebServer, with Robolectric's main looper pumped by
 * hand. Each task is started and polled by run until it finishes. The server hands out enqueued
 * responses in order, so the request count and paths show which tasks went to the network. Files
 * land under the app's files directory, and the tests check reuse on a second pass, purging of an
 * older archive version, error ids for HTTP and connection failures, and moving files with
 * CopyFilesTask.
 */
package app.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kit.android.AppContext;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okio.Buffer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import rs.lib.mp.net.HttpClientHolder;
import rs.lib.mp.task.Task;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * One server per test instance, started in setUp and shut down in tearDown.
     */
    private final MockWebServer server = new MockWebServer();
    private File filesDir;

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        filesDir = RuntimeEnvironment.getApplication().getFilesDir();
        HttpClientHolder.client = new OkHttpClient(); // as the host sets it up
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Starts the task and polls it up to 500 times at 10 ms, about five seconds, idling the main
     * looper so completion posted there runs; if the task never finishes, the assertion fails with
     * the task's string.
     */
    static void run(Task task) throws InterruptedException {
        task.start();
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("finished: " + task, task.isFinished());
    }

    /**
     * Builds an in-memory zip whose entries each hold their own name as UTF-8 bytes, so
     * zip("f0.png") has one entry f0.png containing "f0.png".
     */
    private static byte[] zip(String... names) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (String name : names) {
                out.putNextEntry(new ZipEntry(name));
                out.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        return bytes.toByteArray();
    }

    @Test
    public void fileAndZipAreFetchedOnceThenServedFromTheirFolders() throws Exception {
        server.enqueue(new MockResponse().setBody("texture"));
        // Only two responses are enqueued, so any request in the second pass would find none.
        server.enqueue(new MockResponse().setBody(new Buffer().write(zip("f0.png", "f1.png"))));
        File textures = new File(filesDir, "textures");
        File water = new File(filesDir, "appdata/water");
        // an older version is purged; a file named just like the archive is left alone
        new File(water, "anim_2").mkdirs();
        Files.write(new File(water, "anim_2/f0.png").toPath(), new byte[1]);
        Files.write(new File(water, "anim").toPath(), new byte[1]);

        // The second pass repeats the same tasks; succeeding with no responses left shows the file
        // and folder are reused from disk.
        for (int pass = 0; pass < 2; pass++) {
            FileDownloadTask file = new FileDownloadTask(server.url("/tex/sky.png").toString(), textures);
            run(file);
            assertTrue(file.isSuccess());
            assertEquals(new File(textures, "sky.png"), file.getTargetFile());
            assertEquals("texture", new String(Files.readAllBytes(file.getTargetFile().toPath()), StandardCharsets.UTF_8));

            // Name "anim" at version 3 is expected to be fetched as anim_3.zip under the base URL
            // and unpacked into anim_3.
            ZipDownloadTask anim = new ZipDownloadTask("anim", 3, server.url("/water").toString(), "appdata/water");
            run(anim);
            assertTrue(anim.isSuccess());
            assertEquals(new File(water, "anim_3"), anim.getTargetDir());
            assertArrayEquals(new String[]{"f0.png", "f1.png"}, sorted(anim.getTargetDir().list()));
        }
        // Two requests across both passes: one per task, in the first pass only.
        assertEquals(2, server.getRequestCount());
        assertEquals("/tex/sky.png", server.takeRequest().getPath());
        assertEquals("/water/anim_3.zip", server.takeRequest().getPath());
        assertFalse(new File(water, "anim_2").exists());
        // The downloaded archive is not kept beside its unpacked folder.
        assertFalse(new File(water, "anim_3.zip").exists());
        assertTrue(new File(water, "anim").exists());
    }

    @Test
    public void failedRequestsEndWithAnError() throws Exception {
        // A 500 reply must end with error id loadError and leave no partial file behind.
        server.enqueue(new MockResponse().setResponseCode(500));
        File dir = new File(filesDir, "failed");
        FileDownloadTask task = new FileDownloadTask(server.url("/missing.png").toString(), dir);
        run(task);
        assertEquals("loadError", task.getError().getId());
        assertFalse(new File(dir, "missing.png").exists());

        String unreachable = server.url("/gone.png").toString();
        // The URL is taken before shutdown, so the second task targets an address nobody answers,
        // which must map to noConnection.
        server.shutdown();
        task = new FileDownloadTask(unreachable, dir);
        run(task);
        assertEquals("noConnection", task.getError().getId());
    }

    @Test
    public void copyFilesTaskMovesFilesAndFolders() throws Exception {
        File src = new File(filesDir, "old");
        File dst = new File(filesDir, "new");
        new File(src, "dir").mkdirs();
        Files.write(new File(src, "a.txt").toPath(), new byte[]{'a'});
        Files.write(new File(src, "dir/b.txt").toPath(), new byte[]{'b'});
        // Only the listed names are handled; "dir" goes with its contents.
        CopyFilesTask task = new CopyFilesTask(src, dst, new String[]{"a.txt", "dir"});
        run(task);
        assertTrue(task.isSuccess() && task.getSuccess());
        assertArrayEquals(new byte[]{'a'}, Files.readAllBytes(new File(dst, "a.txt").toPath()));
        assertArrayEquals(new byte[]{'b'}, Files.readAllBytes(new File(dst, "dir/b.txt").toPath()));
        // The source folder is left empty, so items are moved rather than copied.
        assertEquals(0, src.list().length);
    }

    /**
     * Sorts in place and returns the same array, since File.list gives no fixed order.
     */
    private static String[] sorted(String[] names) {
        java.util.Arrays.sort(names);
        return names;
    }
}
