package app.audio.routing;

import app.call.event.MessageDatabase;

/**
 * Carries one message status update so it can be delivered later, for example on another thread,
 * as a single onPacket call.
 */
public final class DispatchEventTask implements Runnable
{
    public final EventCallbacks target;
    public final MessageDatabase.MessageStatusUpdate event;

    public DispatchEventTask(EventCallbacks target, MessageDatabase.MessageStatusUpdate event)
    {
        this.target = target;
        this.event = event;
    }

    @Override
    public final void run()
    {
        this.target.onPacket(this.event.contextId, this.event.mid, this.event.total,
                this.event.received, this.event.opened);
    }
}
