/*
 * Stand-in for the Fast Android Networking library (see com.androidnetworking.AndroidNetworking):
 * a download request and its builder, with the members FileDownloadMasterTask calls. The request
 * runs on OkHttp, writes the body to the given file and tells its listeners on the main thread. The
 * type parameter is there only because the caller declares the request as ANRequest<*>.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.CacheControl;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class ANRequest<T> {

    public static class DownloadBuilder {
        private final Request.Builder request = new Request.Builder();
        private final File file;
        private OkHttpClient client;

        public DownloadBuilder(String url, String dirPath, String fileName) {
            request.url(url);
            file = new File(dirPath, fileName);
        }

        /** Sets the request's tag. */
        public DownloadBuilder setTag(Object tag) {
            request.tag(tag);
            return this;
        }

        /** Sets the OkHttp client that runs the request. */
        public DownloadBuilder setOkHttpClient(OkHttpClient client) {
            this.client = client;
            return this;
        }

        /** Asks the network, never a cache. */
        public DownloadBuilder getResponseOnlyFromNetwork() {
            request.cacheControl(CacheControl.FORCE_NETWORK);
            return this;
        }

        /** OkHttp runs requests as they come, so the priority is not used. */
        public DownloadBuilder setPriority(Priority priority) {
            return this;
        }

        /** Adds a request header. */
        public DownloadBuilder addHeaders(String name, String value) {
            request.header(name, value);
            return this;
        }

        /** Builds the request. */
        public ANRequest<DownloadBuilder> build() {
            return new ANRequest<>((client != null ? client : com.androidnetworking.AndroidNetworking.defaultClient()).newCall(request.build()), file);
        }
    }

    private final Call call;
    private final File file;
    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile DownloadProgressListener progressListener;
    private volatile DownloadListener listener;
    private volatile boolean cancelled;

    private ANRequest(Call call, File file) {
        this.call = call;
        this.file = file;
    }

    public void setDownloadProgressListener(DownloadProgressListener listener) {
        progressListener = listener;
    }

    public void startDownload(DownloadListener downloadListener) {
        listener = downloadListener;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                fail("connectionError", e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        fail("responseFromServerError", new IOException("HTTP " + response.code()));
                        return;
                    }
                    write(body);
                } catch (IOException e) {
                    fail("connectionError", e);
                    return;
                }
                post(() -> listener.onDownloadComplete());
            }
        });
    }

    private void write(ResponseBody body) throws IOException {
        long total = body.contentLength();
        long done = 0;
        byte[] buffer = new byte[8192];
        file.getParentFile().mkdirs();
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            for (int n; (n = in.read(buffer)) != -1 && !cancelled; ) {
                out.write(buffer, 0, n);
                done += n;
                long downloaded = done;
                post(() -> {
                    DownloadProgressListener progress = progressListener;
                    if (progress != null) progress.onProgress(downloaded, total);
                });
            }
        }
    }

    private void fail(String detail, IOException e) {
        ANError error = new ANError(detail, e.getMessage(), e);
        post(() -> listener.onError(error));
    }

    /** Runs on the main thread unless the request was cancelled or released meanwhile. */
    private void post(Runnable action) {
        main.post(() -> {
            if (!cancelled && listener != null) action.run();
        });
    }

    /** Cancels the request: no listener is told anything after this. */
    public void cancel(boolean force) {
        // force is ignored; the library uses it only to skip its cancel threshold, which this
        // builder cannot set.
        cancelled = true;
        call.cancel();
    }

    /** Drops the listeners. */
    public void destroy() {
        progressListener = null;
        listener = null;
    }
}
