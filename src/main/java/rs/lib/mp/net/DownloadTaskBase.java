/*
 * Task base that holds a download's url and optional request details, plus the response text once
 * a subclass has filled it in; subclasses carry out the transfer.
 */
package rs.lib.mp.net;

import rs.lib.mp.task.Task;

/**
 * Base for download tasks. url, payload, manual flag and creation trace are passed to DownloadsMonitor when
 * the download starts.
 */
public abstract class DownloadTaskBase extends Task {
    /**
     * Exception captured where the task was made. When the per-url limit trips, its stack trace is
     * attached to the error report.
     */
    private Exception createTrace;
    /**
     * Manual downloads are skipped when DownloadsMonitor counts repeated requests to one url.
     */
    private boolean manual;
    private String payload;
    /**
     * Stays null until a subclass stores the body on success.
     */
    private String responseText;
    private final String url;

    public DownloadTaskBase(String url) {
        super();
        this.url = url;
    }

    public final Exception getCreateTrace() {
        return this.createTrace;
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

    public final void setCreateTrace(Exception createTrace) {
        this.createTrace = createTrace;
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
