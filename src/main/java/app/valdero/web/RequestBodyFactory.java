/*
 * Wraps a stream and media type in a StreamRequestBody, which reads and closes the stream when
 * written.
 */
package app.valdero.web;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.InputStream;

/**
 * Creates request body from input stream.
 */
public final class RequestBodyFactory {
    public final RequestBody createBody(MediaType mediaType, InputStream inputStream) {
        return new StreamRequestBody(mediaType, inputStream);
    }
}
