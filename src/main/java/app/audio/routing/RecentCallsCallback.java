package app.audio.routing;

import app.audio.callroute.VoiceAudioController;

/**
 * Links voice audio events back to the router that created this callback.
 */
public final class RecentCallsCallback implements VoiceAudioController.AudioEventListener {
    public final AudioDeviceRouter recentCalls;

    public RecentCallsCallback(AudioDeviceRouter audioDeviceRouter) {
        this.recentCalls = audioDeviceRouter;
    }
}
