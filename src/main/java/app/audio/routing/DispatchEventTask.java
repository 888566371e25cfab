package app.audio.routing;

import app.call.event.MessageDatabase;

/**
 * Carries one message status update so it can be delivered later, for example on another thread,
 * as a single onStatusUpdated call.
 */
public final class DispatchEventTask implements Runnable
{
    public final ListRequestSender target;
    public final MessageDatabase.MessageStatusUpdate event;

    public DispatchEventTask(ListRequestSender target, MessageDatabase.MessageStatusUpdate event)
    {
        this.target = target;
        this.event = event;
    }

    @Override
    public final void run()
    {
        this.target.onStatusUpdated(this.event.messageId, this.event.status, this.event.conversationId,
                this.event.timestamp, this.event.reason);
    }
}
