package rs.lib.mp.net;

import java.io.IOException;

import kotlin.io.CloseableKt;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;

/**
 * OkHttp calls this on its own thread. Outcomes are posted to the thread controller so the task
 * changes state there.
 */
public final class HttpCallback implements Callback {
    final HttpDownload download;

    HttpCallback(HttpDownload download) {
        this.download = download;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            if (!response.M()) {
                RsError rsError = new RsError("loadError", Localization.translate("Update error"), response.message());
                Platform.getThreadController().post(new ErrorFinisher(rsError, this, response));
            }
            ResponseBody body = response.body();
            if (body == null) {
                throw new IllegalStateException("Required value was null.".toString());
            }
            // Reads the whole body on the network thread, which also fires the wrapper's progress
            // callbacks on this thread.
            String text = body.string();
            Platform.getThreadController().post(new ResponseNotifier(text, this, response));
        } catch (Throwable th) {
            // Rethrows the failure and closes the response, adding any close error as suppressed.
            try {
                throw th;
            } finally {
                CloseableKt.closeFinally(response, th);
            }
        }
        CloseableKt.closeFinally(response, null);
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        Platform.getThreadController().post(new IoErrorNotifier(this, exception));
    }
}
