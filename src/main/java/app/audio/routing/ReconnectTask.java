package app.audio.routing;

import app.audio.callroute.CallAudioManager;

/**
 * Handles an opened flip: allows the earpiece again, even when no call needs it now, and sets up
 * the audio of active calls again.
 */
public final class ReconnectTask implements Runnable
{
    public final CoreServiceManager service;

    public ReconnectTask(CoreServiceManager service)
    {
        this.service = service;
    }

    @Override
    public final void run()
    {
        CallAudioManager controller = this.service.serviceBridge;
        controller.earpieceAllowed = true;
        if (controller.hasActiveCall())
        {
            controller.setupAudio(true, false);
        }
    }
}
