/*
 * Posts a bitmap to the prediction endpoint and decodes the image that comes back, on the calling
 * thread, since OkHttp's execute blocks until the response arrives. The bitmap is JPEG-encoded at
 * quality 100 and sent as a StreamRequestBody; failed compression, a non-2xx status or any
 * exception yields null.
 */
package app.valdero.web;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import lib.core.AppLog;

import rs.lib.util.MiscUtils;

/**
 * ValdeRo web service.
 */
public final class ValdeRoWebService {

    /**
     * Sends bitmap to the prediction service and decodes the returned image.
     * @param bitmap to process
     * @return the processed bitmap, or null on failure
     */
    public final Bitmap predict(Bitmap bitmap) {
        final String TAG = "ValdeRoWebService";
        AppLog.debug(TAG, "predict");

        // A new client is built on every call, so calls share no connection pool.
        final OkHttpClient client = new OkHttpClient();
        MediaType MEDIA_TYPE_JPEG = MediaType.get("image/jpeg");
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        MiscUtils.failIfFalseInDebug(ok, "Failed to  compress!");
        if (!ok) {
            return null;
        }
        byte[] bytes = stream.toByteArray();
        // A byte-array stream lets contentLength report the exact byte count.
        InputStream inputStream = new ByteArrayInputStream(bytes);
        final RequestBodyFactory factory = new RequestBodyFactory();
        RequestBody body = factory.createBody(MEDIA_TYPE_JPEG, inputStream);
        Request request = new Request.Builder()
                .url(System.getProperty("valdero.predictUrl", "http://api.example:1111/predict"))
                .post(body)
                .build();
        try (Response response = client.newCall(request).execute()) {
            AppLog.info(TAG, "predict: response ok=" + response.isSuccessful());
            if (!response.isSuccessful()) return null;
            ResponseBody responseBody = response.body();
            // decodeStream returns null for a null stream and for undecodable bytes, so a missing
            // body or non-image reply also yields null.
            return BitmapFactory.decodeStream(responseBody == null ? null : responseBody.byteStream());
        }
        catch (Exception e) {
            AppLog.error(e);
            return null;
        }
    }
}
