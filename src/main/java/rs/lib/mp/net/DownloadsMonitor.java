/*
 * Records each download start, publishes it on eventFlow and enforces a per-url rate limit on
 * automatic requests. Each start prunes a list of recent events by age, then counts earlier
 * automatic starts of the same url and throws once there are more than ten within a minute. Must
 * run on the controller thread, which checkThread verifies.
 */
package rs.lib.mp.net;

import java.util.ArrayList;

import kotlin.jvm.internal.Intrinsics;

import rs.lib.mp.ErrorReporter;
import lib.core.AppLog;
import rs.lib.mp.event.Event;
import rs.lib.mp.event.Signal;
import rs.lib.mp.Platform;
import rs.lib.mp.time.TimeUtil;
import rs.lib.util.MiscUtils;
import rs.lib.mp.url.UrlUtil;

public final class DownloadsMonitor {
    /**
     * Appended at each start and pruned from the front, so the front holds the earliest recorded
     * event.
     */
    private static final ArrayList<DownloadEvent> recentEvents = new ArrayList<>();
    public static final DownloadsMonitor instance = new DownloadsMonitor();
    private static Signal<DownloadEvent> eventFlow = new Signal<>();

    private DownloadsMonitor() {
    }

    public static final Signal<DownloadEvent> getEventFlow() {
        return eventFlow;
    }

    public static final void notifyStart(String inUrl, Exception error, String payload, boolean manual) {
        Platform.getThreadController().checkThread();
        AppLog.log("DownloadsMonitor.notifyStart(), url=" + inUrl + ", manual=" + manual);
        // Events are stored and compared by the normalized url, not by inUrl.
        String url = UrlUtil.instance.normalize(inUrl);
        DownloadEvent downloadEvent = new DownloadEvent(url);
        long now = TimeUtil.now();
        downloadEvent.setTimestamp(now);
        downloadEvent.setManual(manual);
        downloadEvent.setPayload(payload);
        downloadEvent.setError(error);
        // Dispatch happens before the limit check, so listeners also see a start that then throws.
        eventFlow.dispatch(downloadEvent);
        // Drop events that are older than a minute (or lie in the future)
        int i = 0;
        // Pruning stops at the first event still inside the window, so older entries behind it
        // stay. One call removes at most 1000 events.
        while (i < 1000) {
            ArrayList<DownloadEvent> events = recentEvents;
            if (events.size() == 0) {
                break;
            }
            DownloadEvent oldest = events.get(0);
            long age = now - oldest.getTimestamp();
            if (age <= 60000L && age >= 0L) {
                break;
            }
            events.remove(0);
            i++;
        }
        // Reached after 1000 removals in this call, even if no entries were left to remove.
        if (i == 1000) {
            ErrorReporter.Companion.reportException(new IllegalStateException("Too many iterations"));
        }
        if (!manual) {
            // Count automatic requests to the same url within the last minute
            int size = recentEvents.size();
            // The current event is not in the list yet, so 11 earlier automatic starts of the url
            // make the 12th one throw.
            int sameUrlCount = 0;
            for (int index = 0; index < size; index++) {
                DownloadEvent event = recentEvents.get(index);
                if (event.isManual()) {
                    continue;
                }
                if (Intrinsics.areEqual(event.getUrl(), downloadEvent.getUrl())) {
                    sameUrlCount++;
                }
            }
            if (sameUrlCount > 10) {
                ErrorReporter.Companion reporter = ErrorReporter.Companion;
                // The url and the creation stack are attached as report extras. The exception then
                // goes to notifyStart's caller, and the event is never added to the list.
                reporter.setExtra("url", downloadEvent.getUrl());
                Exception eventError = downloadEvent.getError();
                reporter.setExtra("stack", eventError != null ? MiscUtils.stackTraceOf(eventError) : null);
                throw new IllegalStateException("more than 10 requests per minute");
            }
        }
        // Manual and automatic events are both kept; manual ones are only skipped when counting.
        recentEvents.add(downloadEvent);
    }

    /**
     * Snapshot of one download start handed to eventFlow listeners; its timestamp drives pruning.
     */
    public static final class DownloadEvent extends Event {
        private Exception error;
        private boolean manual;
        private String payload;
        private long timestamp;
        private String url;

        public DownloadEvent(String url) {
            super("download");
            this.url = url;
        }

        public final Exception getError() {
            return this.error;
        }

        public final String getPayload() {
            return this.payload;
        }

        public final long getTimestamp() {
            return this.timestamp;
        }

        public final String getUrl() {
            return this.url;
        }

        public final void setManual(boolean manual) {
            this.manual = manual;
        }

        public final void setError(Exception error) {
            this.error = error;
        }

        public final void setPayload(String payload) {
            this.payload = payload;
        }

        public final void setTimestamp(long timestamp) {
            this.timestamp = timestamp;
        }

        public final boolean isManual() {
            return this.manual;
        }
    }
}
