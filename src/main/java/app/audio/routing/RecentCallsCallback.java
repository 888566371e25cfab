/*
 * A route listener that holds the audio device router and declares no methods of its own.
 */
package app.audio.routing;

import app.audio.callroute.CallAudioManager;

public final class RecentCallsCallback implements CallAudioManager.RouteListener {
    public final AudioDeviceRouter recentCalls;

    public RecentCallsCallback(AudioDeviceRouter audioDeviceRouter) {
        this.recentCalls = audioDeviceRouter;
    }
}
