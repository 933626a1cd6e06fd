/*
 * Process-wide timeouts in milliseconds; each HttpDownload reads them when constructed, so later
 * changes apply only to new downloads.
 */
package rs.lib.mp.net;

public final class DownloadConfig {
    /**
     * Zero means the whole call has no overall time limit in OkHttp.
     */
    public static long callTimeout = 0;
    public static long connectTimeout = 10000;
    public static final DownloadConfig instance = new DownloadConfig();
    public static long readTimeout = 10000;
    public static long writeTimeout = 10000;
    /**
     * Interval of HTTP/2 pings; 0 sends none.
     */
    public static long pingInterval = 0;

    private DownloadConfig() {
    }
}
