/*
 * Stand-in for the Fast Android Networking library, which no package registry serves: only the
 * members that app.download.FileDownloadMasterTask calls. The download
 * itself runs on OkHttp (see ANRequest).
 */
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

public class AndroidNetworking {
    static okhttp3.OkHttpClient client;

    /**
     * The client requests run on unless the builder is given another.
     */
    public static okhttp3.OkHttpClient defaultClient() {
        return client != null ? client : new okhttp3.OkHttpClient();
    }

    public static void initialize(android.content.Context context, okhttp3.OkHttpClient okHttpClient) {
        client = okHttpClient;
    }

    /**
     * Starts building a GET request whose body is written to dirPath/fileName.
     */
    public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
        return new ANRequest.DownloadBuilder(url, dirPath, fileName);
    }
}
