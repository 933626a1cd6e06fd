/*
 * Runs the HTTP download task against a local okhttp MockWebServer under Robolectric. Each
 * download comes from HttpDownloadFactory for a server URL, is started in manual mode and is
 * awaited by idling the main looper. DownloadsMonitor's event flow must report it exactly once.
 * The tests cover a text body, a 404, the static internet-access lock and the monitor's cap on
 * automatic requests. tearDown clears the lock so it does not leak into later tests.
 */
package rs.lib.mp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;

import kit.android.AppContext;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import rs.lib.mp.task.Task;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloadTest {
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws Exception {
        AppContext.init(RuntimeEnvironment.getApplication());
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        InternetAccessLock.setInternetAccessLocked(false);
    }

    /**
     * Allows up to 500 rounds of a 10 ms sleep followed by draining the main looper, about five
     * seconds. Under Robolectric, work posted to the main looper runs only when the looper is
     * idled.
     */
    static void awaitFinish(Task task) throws InterruptedException {
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("task finished", task.isFinished());
    }

    private DownloadTaskBase download(String path) throws InterruptedException {
        DownloadTaskBase task = HttpDownloadFactory.instance.create(server.url(path).toString());
        task.setManual(true);
        ArrayList<String> seen = new ArrayList<>();
        // addOnce keeps the listener from outliving this download. The size check then proves the
        // event arrived.
        DownloadsMonitor.getEventFlow().addOnce(e -> seen.add(e.getUrl()));
        task.start();
        awaitFinish(task);
        assertEquals(1, seen.size());
        return task;
    }

    @Test
    public void downloadsText() throws Exception {
        server.enqueue(new MockResponse().setBody("hello, world"));
        DownloadTaskBase task = download("/text");
        assertNull(task.getError());
        assertTrue(task.isSuccess());
        assertEquals("hello, world", task.getResponseText());
        // Confirms the request reached the server with the expected path.
        assertEquals("/text", server.takeRequest().getPath());
    }

    @Test
    public void httpErrorFinishesWithErrorOnly() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(404).setBody("missing"));
        DownloadTaskBase task = download("/missing");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("loadError", task.getError().getId());
        assertFalse(task.isSuccess());
        // A 404 ends with error id "loadError" and no response text, even though the server sent a
        // body.
        assertNull(task.getResponseText());
    }

    @Test
    public void lockedInternetSendsNoRequest() throws Exception {
        InternetAccessLock.setInternetAccessLocked(true);
        DownloadTaskBase task = download("/locked");
        assertEquals("internetAccessLocked", task.getError().getId());
        // With the lock set, no connection is made at all.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void tooManyAutomaticRequestsAreRefused() {
        String url = server.url("/often").toString();
        // Eleven automatic starts for one URL are accepted.
        for (int i = 0; i < 11; i++) {
            DownloadsMonitor.notifyStart(url, null, null, false);
        }
        try {
            DownloadsMonitor.notifyStart(url, null, null, false);
            // AssertionError is not an IllegalStateException, so it passes through the catch below
            // and fails the test.
            throw new AssertionError("12th automatic request accepted");
        } catch (IllegalStateException expected) {
        }
        // A manual start (last argument true) for the same URL is still accepted after the cap.
        DownloadsMonitor.notifyStart(url, null, null, true);
    }
}
