package app.audio.routing;

import app.audio.callroute.VoiceAudioController;

/**
 * Marks a reconnect as requested even when it cannot run now, so the flag outlives this attempt.
 */
public final class ReconnectTask implements Runnable
{
    public final ServiceHost service;

    public ReconnectTask(ServiceHost service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        VoiceAudioController controller = this.service.audioController;
        controller.reconnectRequested = true;
        if (controller.canReconnect())
        {
            controller.reconnect(true, false);
        }
    }
}
