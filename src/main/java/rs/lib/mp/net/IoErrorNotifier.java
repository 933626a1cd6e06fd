/*
 * Carries an I/O failure from the network thread to the controller thread. When run, it passes the
 * exception to the download's handleError, which turns it into a no-connection or load error
 * unless the task was cancelled.
 */
package rs.lib.mp.net;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class IoErrorNotifier extends Lambda implements Function0 {
    final HttpCallback callback;
    final IOException exception;

    IoErrorNotifier(HttpCallback callback, IOException exception) {
        super(0);
        this.callback = callback;
        this.exception = exception;
    }

    public final void notifyFailure() {
        HttpDownload.handleIoError(this.callback.download, this.exception);
    }

    @Override
    public Object invoke() {
        notifyFailure();
        return Unit.INSTANCE;
    }
}
