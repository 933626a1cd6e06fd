/*
 * Public static slot for a shared OkHttpClient, null until assigned; HttpDownload builds its own
 * client instead.
 */
package rs.lib.mp.net;

import okhttp3.OkHttpClient;

public final class HttpClientHolder {
    public static OkHttpClient client;
    public static final HttpClientHolder instance = new HttpClientHolder();

    private HttpClientHolder() {
    }

    public static final OkHttpClient getClient() {
        return client;
    }
}
