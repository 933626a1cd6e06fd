/*
 * HttpCallback posts this to the controller thread for a non-success HTTP status. When run, it
 * ends the owning download with the prepared load error.
 */
package rs.lib.mp.net;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Response;

import rs.lib.mp.RsError;

final class ErrorFinisher extends Lambda implements Function0 {
    final Response response;
    final RsError error;
    final HttpCallback callback;

    ErrorFinisher(RsError error, HttpCallback callback, Response response) {
        super(0);
        this.error = error;
        this.callback = callback;
        this.response = response;
    }

    public final void finishError() {
        this.callback.download.errorFinish(this.error);
    }

    @Override
    public Object invoke() {
        finishError();
        return Unit.INSTANCE;
    }
}
