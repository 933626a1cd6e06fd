/*
 * Checks the task lifecycle through ManualTask, which finishes only when told. Each test drives
 * start, done, errorFinish and retry by hand and records the order of callbacks and signals in
 * log. CompositeTask starts children added plainly together. A child marked "successive" waits for
 * all earlier children to finish. A child allowed to fail does not fail the whole, while an error
 * from any other child finishes the composite and cancels the rest. ThreadTask runs doRun off the
 * main thread and delivers its finish on it.
 */
package rs.lib.mp.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rs.lib.mp.RsError;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
    private final ArrayList<String> log = new ArrayList<>();

    /**
     * Logs "start name" and "finish name" so the tests can check the order in which children ran.
     */
    private ManualTask manual(String name) {
        ManualTask task = new ManualTask();
        task.setName(name);
        task.onStartSignal.add(e -> log.add("start " + name));
        task.onFinishSignal.add(e -> log.add("finish " + name));
        return task;
    }

    @Test
    public void finishesOnceAndTellsCallbackBeforeSignal() {
        ManualTask task = new ManualTask();
        // The callback receives an event carrying this same task, and it runs before the finish
        // signal.
        task.onFinishCallback = e -> log.add("callback " + (e.getTask() == task));
        task.onFinishSignal.add(e -> log.add("signal"));
        task.start();
        assertTrue(task.isRunning());
        task.done();
        task.done();
        task.errorFinish(new RsError("late", "late"));
        // The second done and the late errorFinish are ignored: each listener logs once and the
        // task stays successful.
        assertEquals(java.util.Arrays.asList("callback true", "signal"), log);
        assertTrue(task.isSuccess());
    }

    @Test
    public void compositeRunsSuccessiveChildrenInTurn() {
        CompositeTask composite = new CompositeTask();
        ManualTask a = manual("a");
        ManualTask b = manual("b");
        ManualTask c = manual("c");
        composite.add(a);
        composite.add(b);
        // "successive" makes c wait for the children added before it.
        composite.add(c, false, "successive");
        composite.start();
        assertEquals(java.util.Arrays.asList("start a", "start b"), log);
        a.done();
        // With only a finished, c is still waiting. It starts once b is done as well.
        assertFalse(c.isStarted());
        b.done();
        assertTrue(c.isStarted());
        c.done();
        assertTrue(composite.isSuccess());
    }

    @Test
    public void childErrorEndsCompositeAndCancelsOthers() {
        CompositeTask composite = new CompositeTask();
        ManualTask a = manual("a");
        ManualTask b = manual("b");
        composite.add(a);
        composite.add(b);
        composite.start();
        a.errorFinish(new RsError("loadError", "failed"));
        assertEquals("loadError", composite.getError().getId());
        // a's error becomes the composite's error, and the still-running b is cancelled.
        assertTrue(b.isCancelled());
        assertTrue(composite.isFinished());
    }

    @Test
    public void childAllowedToFailDoesNotFailComposite() {
        CompositeTask composite = new CompositeTask();
        ManualTask a = manual("a");
        // true lets a fail without failing the composite.
        composite.add(a, true);
        composite.start();
        a.errorFinish(new RsError("loadError", "failed"));
        assertTrue(composite.isSuccess());
    }

    @Test
    public void retryableErrorWaitsForRetry() {
        ManualTask task = new ManualTask() {
            @Override
            protected void doRetry(boolean manual) {
                // This retry clears the error and finishes successfully.
                setError(null);
                done();
            }
        };
        task.setUserCanRetryAfterError(true);
        task.onErrorSignal.add(e -> log.add("error"));
        task.start();
        task.errorFinish(new RsError("loadError", "failed"));
        // When the user can retry, an error signals but leaves the task unfinished until retry is
        // called.
        assertFalse(task.isFinished());
        task.retry(true);
        // The retry does not fire the error signal a second time.
        assertEquals(java.util.Arrays.asList("error"), log);
        assertTrue(task.isSuccess());
    }

    @Test
    public void threadTaskRunsOffMainThreadAndFinishesOnIt() throws Exception {
        Thread main = Thread.currentThread();
        Thread[] runThread = new Thread[1];
        ThreadTask<String> task = new ThreadTask<String>() {
            @Override
            protected void doRun() {
                runThread[0] = Thread.currentThread();
                // The result set inside doRun is what getResult returns.
                result = "ran";
            }
        };
        task.onFinishCallback = e -> log.add("finish on main " + (Thread.currentThread() == main));
        task.start();
        // The finish callback runs on the main thread. Under Robolectric that thread handles
        // posted work only as the looper is idled here.
        for (int i = 0; i < 500 && !task.isFinished(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("ran", task.getResult());
        // doRun ran on a thread other than the test's main thread.
        assertNotEquals(main, runThread[0]);
        assertEquals(java.util.Arrays.asList("finish on main true"), log);
    }
}
