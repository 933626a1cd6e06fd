/*
 * Each create returns a new HttpDownload for the url, typed as DownloadTaskBase.
 */
package rs.lib.mp.net;

public final class HttpDownloadFactory {
    public static final HttpDownloadFactory instance = new HttpDownloadFactory();

    private HttpDownloadFactory() {
    }

    public final DownloadTaskBase create(String url) {
        return new HttpDownload(url);
    }
}
