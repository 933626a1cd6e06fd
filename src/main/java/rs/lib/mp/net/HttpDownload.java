/*
 * Downloads a url as text through OkHttp as a Task. On the controller thread, doStart records the
 * start with DownloadsMonitor, refuses while internet access is locked, builds the request and
 * enqueues it. HttpCallback posts the outcome back, where handleSuccess stores the text and calls
 * done, and handleError picks a no-connection or load error. An interceptor wraps every response
 * body so that reading it posts progress. doCancel cancels the OkHttp call, and results that
 * arrive after a cancel are ignored.
 */
package rs.lib.mp.net;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import okhttp3.Call;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;
import okio.Source;

import rs.lib.mp.ErrorReporter;
import rs.lib.mp.Platform;
import rs.lib.mp.RsError;
import rs.lib.mp.locale.Localization;

public final class HttpDownload extends DownloadTaskBase {
    /**
     * Set only when a request is enqueued. It stays null if start failed early, and then doCancel
     * has nothing to cancel.
     */
    private Call call;
    /**
     * Each download has its own client, built once in the constructor.
     */
    private final OkHttpClient client;

    /**
     * Wraps a response body so that reading it reports download progress to the host task.
     */
    private static final class ResponseBodyWrapper extends ResponseBody {
        private final HttpDownload host;
        /**
         * Built on the first source() call and reused, so every reader shares one buffered,
         * counting source.
         */
        private final Lazy lazySource;
        private final ResponseBody responseBody;

        public ResponseBodyWrapper(HttpDownload host, ResponseBody responseBody) {
            super();
            this.host = host;
            this.responseBody = responseBody;
            final class SourceLoader extends Lambda<BufferedSource> implements Function0<BufferedSource> {
                SourceLoader() {
                    super(0);
                }

                @Override
                public final BufferedSource invoke() {
                    BufferedSource source = ResponseBodyWrapper.this.responseBody.source();
                    return Okio.buffer(wrapSource(source));
                }
            }
            this.lazySource = LazyKt.lazy(new SourceLoader());
        }

        @Override
        public MediaType contentType() {
            return this.responseBody.contentType();
        }

        @Override
        public long contentLength() {
            return this.responseBody.contentLength();
        }

        private final BufferedSource getSource() {
            return (BufferedSource) this.lazySource.getValue();
        }

        private final Source wrapSource(Source source) {
            return new ForwardingSource(source) {
                // Bytes read so far through this source.
                private int totalBytesRead;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    // Progress is reported on the controller thread after every read, including the
                    // final read that returns -1. A body with unknown length reports a content
                    // length of -1.
                    long bytesRead = super.read(sink, byteCount);
                    if (bytesRead != -1L) {
                        totalBytesRead += (int) bytesRead;
                    }
                    // E.g. reads of 2048, 2048 and 904 bytes and then the end on a 5000-byte body
                    // post (2048, 5000), (4096, 5000), (5000, 5000) and again (5000, 5000).
                    int contentLength = (int) ResponseBodyWrapper.this.responseBody.contentLength();
                    // Copied into a local so each posted update carries the count at this read.
                    int bytesSoFar = totalBytesRead;
                    Platform.getThreadController().post(() -> ResponseBodyWrapper.this.host.progress(bytesSoFar, contentLength));
                    return bytesRead;
                }
            };
        }

        @Override
        public BufferedSource source() {
            return getSource();
        }
    }

    /**
     * Static route for ResponseNotifier to reach the private handleSuccess.
     */
    public static final void handleResult(HttpDownload httpDownload, String text) {
        httpDownload.handleSuccess(text);
    }

    public HttpDownload(String url) {
        super(url);
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // The DownloadConfig values are read now, once for this instance.
        builder.connectTimeout(DownloadConfig.connectTimeout, TimeUnit.MILLISECONDS);
        builder.callTimeout(DownloadConfig.callTimeout, TimeUnit.MILLISECONDS);
        builder.readTimeout(DownloadConfig.readTimeout, TimeUnit.MILLISECONDS);
        builder.writeTimeout(DownloadConfig.writeTimeout, TimeUnit.MILLISECONDS);
        // Swaps each response body for the wrapper so that reading it drives progress. A response
        // without a body passes unchanged.
        builder.addInterceptor(new Interceptor() {
            @Override
            public final Response intercept(Interceptor.Chain chain) throws IOException {
                Response response = chain.proceed(chain.request());
                ResponseBody body = response.body();
                if (body == null) {
                    return response;
                }
                // The wrapper takes content type and length from the original body.
                return response.newBuilder().body(new ResponseBodyWrapper(HttpDownload.this, body)).build();
            }
        });
        this.client = builder.build();
    }

    private final void handleError(IOException exception) {
        // Returns without action if the task was already cancelled. Otherwise ConnectionMonitor at
        // the moment of failure decides the error: offline gives noConnection and online gives
        // loadError. Both carry the exception message.
        if (isCancelled()) {
            return;
        }
        if (!ConnectionMonitor.instance.isConnected()) {
            errorFinish(new RsError("noConnection", Localization.translate("No connection"), exception.getMessage()));
        } else {
            errorFinish(new RsError("loadError", Localization.translate("Update error"), exception.getMessage()));
        }
    }

    private final void handleSuccess(String text) {
        if (isCancelled()) {
            return;
        }
        // The text is stored before done(), so it is already set when the task completes.
        setResponseText(text);
        done();
    }

    @Override
    protected void doCancel() {
        Platform.getThreadController().checkThread();
        Call currentCall = this.call;
        // Null when no request was enqueued.
        if (currentCall != null) {
            currentCall.cancel();
        }
    }

    @Override
    protected void doStart() {
        Request request;
        Platform.getThreadController().checkThread();
        // Runs before the lock and url checks, so locked or malformed starts still count toward
        // the limit. If the limit throws, the start aborts before any request is made.
        DownloadsMonitor.notifyStart(getUrl(), getCreateTrace(), getPayload(), isManual());
        // A locked state ends the task at once with details "InternetAccessLocked" and no network
        // call.
        if (InternetAccessLock.isInternetAccessLocked()) {
            RsError rsError = new RsError("internetAccessLocked", Localization.translate("Update error"));
            rsError.setDetails("InternetAccessLocked");
            errorFinish(rsError);
            return;
        }
        try {
            // OkHttp throws IllegalArgumentException for a url it cannot parse. The error is
            // reported with the url, and the task ends without a call.
            request = new Request.Builder().url(getUrl()).build();
        } catch (IllegalArgumentException e) {
            ErrorReporter.Companion reporter = ErrorReporter.Companion;
            reporter.setExtra("url", getUrl());
            reporter.reportException(e);
            errorFinish(new RsError(e, e.getMessage()));
            request = null;
        }
        if (request != null) {
            Call newCall = this.client.newCall(request);
            // The call is stored before enqueue, so a cancel from then on can stop it.
            this.call = newCall;
            newCall.enqueue(new HttpCallback(this));
        }
    }

    /**
     * Static route for IoErrorNotifier to reach the private handleError.
     */
    public static final void handleIoError(HttpDownload httpDownload, IOException exception) {
        httpDownload.handleError(exception);
    }
}
