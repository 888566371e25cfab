/*
 * Runnable that carries a pending context and a long array captured at construction onto the
 * thread that runs it, where it passes the context's contextId and the array to
 * EventCallbacks.onBatch.
 */
package app.audio.routing;

import app.call.event.MessageDatabase;

public final class ListDeliveryTask implements Runnable {
    public final EventCallbacks callbacks;

    public final MessageDatabase.PendingContext pendingContext;

    public final long[] items;

    public ListDeliveryTask(EventCallbacks callbacks, MessageDatabase.PendingContext pendingContext, long[] items) {
        this.callbacks = callbacks;
        this.pendingContext = pendingContext;
        this.items = items;
    }

    @Override
    public final void run() {
        EventCallbacks callbacks = this.callbacks;
        MessageDatabase.PendingContext pendingContext = this.pendingContext;
        long[] items = this.items;
        callbacks.onBatch(pendingContext.contextId, items);
    }
}
