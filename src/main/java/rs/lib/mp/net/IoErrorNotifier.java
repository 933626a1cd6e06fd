package rs.lib.mp.net;

import java.io.IOException;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

/**
 * Carries an OkHttp failure onto the controller thread and passes it to the download's error
 * handling.
 */
final class IoErrorNotifier extends Lambda implements Function0 {
    final HttpCallback this$0;
    final IOException $e$inlined;

    IoErrorNotifier(HttpCallback callback, IOException exception) {
        super(0);
        this.this$0 = callback;
        this.$e$inlined = exception;
    }

    public final void notifyFailure() {
        HttpDownload.handleIoError(this.this$0.download, this.$e$inlined);
    }

    @Override
    public Object invoke() {
        notifyFailure();
        return Unit.INSTANCE;
    }
}
