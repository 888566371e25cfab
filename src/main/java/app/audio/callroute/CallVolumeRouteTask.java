/*
 * Gives the call volume controller a route when none has been recorded yet. The device comes from
 * the voice player during an active call and from the tone player otherwise. When a route is
 * already set, the task does nothing.
 */
package app.audio.callroute;

import com.milalia.eptt.jcommon.Debugger;

public final class CallVolumeRouteTask implements Runnable {
    public final CallAudioManager.CallVolumeController volumeController;

    @Override
    public final void run() {
        CallAudioManager.CallVolumeController callVolumeController = this.volumeController;
        if (callVolumeController.audioRoute == null) {
            Debugger.i("CallVolume", "Audio route never set on player. Try to set it now.");
            AudioPlayer audioPlayer;
            if (callVolumeController.manager.hasActiveCall()) {
                audioPlayer = callVolumeController.manager.voicePlayer;
            } else {
                audioPlayer = callVolumeController.manager.tonePlayer;
            }
            callVolumeController.onRouteChanged(audioPlayer.getRoutedDevice());
        }
    }

    public CallVolumeRouteTask(CallAudioManager.CallVolumeController callVolumeController) {
        this.volumeController = callVolumeController;
    }
}
