package rs.lib.mp.net;

import rs.lib.mp.task.Task;

/**
 * Base for download tasks. url, payload, manual flag and error are passed to DownloadsMonitor when
 * the download starts.
 */
public abstract class DownloadTaskBase extends Task {
    /**
     * The stack trace of this exception is attached to the too-many-requests report.
     */
    private Exception error;
    private boolean manual;
    private String payload;
    /**
     * Set only when the download succeeds.
     */
    private String responseText;
    private final String url;

    public DownloadTaskBase(String url) {
        super();
        this.url = url;
    }

    public final Exception getError() {
        return this.error;
    }

    public final String getPayload() {
        return this.payload;
    }

    public final String getResponseText() {
        return this.responseText;
    }

    public final String getUrl() {
        return this.url;
    }

    public final void setError(Exception error) {
        this.error = error;
    }

    public final void setManual(boolean manual) {
        this.manual = manual;
    }

    public final void setPayload(String payload) {
        this.payload = payload;
    }

    public final void setResponseText(String responseText) {
        this.responseText = responseText;
    }

    public final boolean isManual() {
        return this.manual;
    }
}
