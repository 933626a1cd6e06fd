/*
 * Receives OkHttp outcomes on the network thread and posts each one to the controller thread,
 * where it finishes the owning HttpDownload. A failing status posts an ErrorFinisher, body text
 * posts a ResponseNotifier, and any I/O or other failure posts an IoErrorNotifier.
 */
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

public final class HttpCallback implements Callback {
    final HttpDownload download;

    HttpCallback(HttpDownload download) {
        this.download = download;
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // For a failing status the error is posted and the response closed before the body is
            // ever read.
            if (!response.isSuccessful()) {
                RsError rsError = new RsError("loadError", Localization.translate("Update error"), response.message());
                Platform.getThreadController().post(new ErrorFinisher(rsError, this, response));
                CloseableKt.closeFinally(response, null);
                return;
            }
            ResponseBody body = response.body();
            // This throw lands in the catch below, so a missing body ends as an I/O error.
            if (body == null) {
                throw new IllegalStateException("Required value was null.");
            }
            // Reads the whole body on the network thread; the wrapper posts its progress to the
            // controller thread.
            String text = body.string();
            Platform.getThreadController().post(new ResponseNotifier(text, this, response));
        } catch (Throwable th) {
            // Closes the response and ends the download with the failure.
            CloseableKt.closeFinally(response, th);
            // Failures that are not IOExceptions are wrapped so handleError can take them.
            IOException exception = th instanceof IOException ? (IOException) th : new IOException(th);
            Platform.getThreadController().post(new IoErrorNotifier(this, exception));
            return;
        }
        // On success the response is closed after posting, since the body is already held as a
        // String.
        CloseableKt.closeFinally(response, null);
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        // OkHttp also fails a cancelled call this way; handleError then returns without action
        // because the task is cancelled.
        Platform.getThreadController().post(new IoErrorNotifier(this, exception));
    }
}
