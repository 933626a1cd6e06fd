/*
 * OkHttp request body fed from an InputStream: writeTo copies the whole stream into the sink and
 * closes it even when copying fails, so the body can be written only once.
 */
package app.valdero.web;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

import java.io.IOException;
import java.io.InputStream;

import yo.lib.utils.IoUtils;

public final class StreamRequestBody extends RequestBody {
    final MediaType mediaType;
    final InputStream inputStream;

    StreamRequestBody(MediaType mediaType, InputStream inputStream) {
        this.mediaType = mediaType;
        this.inputStream = inputStream;
    }

    @Override public long contentLength() {
        try {
            // available() is exact for a ByteArrayInputStream; on IOException the reported length
            // is 0.
            return inputStream.available();
        } catch (IOException e) {
            return 0;
        }
    }

    @Override public MediaType contentType() {
        return mediaType;
    }

    @Override public void writeTo(BufferedSink sink) throws IOException {
        try {
            sink.writeAll(Okio.source(inputStream));
        } finally {
            IoUtils.closeSilently(inputStream);
        }
    }
}
