/*
 * Returns a future's value, or null after reporting a CancellationException, ExecutionException or
 * InterruptedException; a null result therefore also stands for cancellation or failure, and the
 * call blocks until the future is done.
 */
package yo.notification;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import rs.lib.mp.ErrorReporter;

public final class FutureUtils {
    public static final <V> V safeGet(ListenableFuture<V> future) {
        try {
            return future.get();
        } catch (CancellationException e) {
            ErrorReporter.instance.report(e);
            return null;
        } catch (ExecutionException e2) {
            ErrorReporter.instance.report(e2);
            return null;
        } catch (InterruptedException e3) {
            ErrorReporter.instance.report(e3);
            return null;
        }
    }
}
