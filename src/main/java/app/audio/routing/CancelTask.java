/*
 * Runnable that asks the list request sender to cancel the request for the stored channel id,
 * passing null as the second argument.
 */
package app.audio.routing;

public final class CancelTask implements Runnable
{
    public final ListRequestSender target;
    public final long channelId;

    public CancelTask(ListRequestSender target, long channelId)
    {
        this.target = target;
        this.channelId = channelId;
    }

    @Override
    public final void run()
    {
        this.target.cancel(this.channelId, null);
    }
}
