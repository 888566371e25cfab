/*
 * Wraps one metrics report as a Runnable so it can be run later, for example by posting it. When
 * run, it passes the stored start time, a value from an optional context range, the end time and
 * the flags to EventCallbacks.onMetrics.
 */
package app.audio.routing;

import app.call.event.MessageDatabase;

public final class CallEventReporter implements Runnable {
    public final EventCallbacks reporter;
    public final long startTime;
    public final MessageDatabase.ContextRange eventInfo;
    public final long endTime;
    public final int flags;

    public CallEventReporter(EventCallbacks eventCallbacks, long startTime, MessageDatabase.ContextRange contextRange, long endTime, int flags) {
        this.reporter = eventCallbacks;
        this.startTime = startTime;
        this.eventInfo = contextRange;
        this.endTime = endTime;
        this.flags = flags;
    }

    @Override
    public final void run() {
        // A missing context range is reported as -1; otherwise the range's first value is sent.
        this.reporter.onMetrics(this.startTime, this.eventInfo != null ? this.eventInfo.first : -1L, this.endTime, this.flags);
    }
}
