/*
 * Carries the downloaded body text to the controller thread. When run, it hands the text to the
 * download's success handler, which stores it and completes the task unless the task was
 * cancelled.
 */
package rs.lib.mp.net;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Response;

final class ResponseNotifier extends Lambda implements Function0 {
    final Response response;
    final String text;
    final HttpCallback callback;

    ResponseNotifier(String text, HttpCallback callback, Response response) {
        super(0);
        this.text = text;
        this.callback = callback;
        this.response = response;
    }

    public final void notifyResponse() {
        HttpDownload.handleResult(this.callback.download, this.text);
    }

    @Override
    public Object invoke() {
        notifyResponse();
        return Unit.INSTANCE;
    }
}
