package app.audio.routing;

/**
 * Runnable that reloads the channel sounds for a language through the service's audio controller;
 * false is passed as the second argument.
 */
public final class ChannelUpdateTask implements Runnable
{
    public final ChannelSelector owner;
    public final String channelName;

    public ChannelUpdateTask(ChannelSelector owner, String channelName)
    {
        this.owner = owner;
        this.channelName = channelName;
    }

    @Override
    public final void run()
    {
        this.owner.callContext.serviceBridge.loadChannelSounds(this.channelName, false);
    }
}
