/*
 * Finishes tearing down call audio once nothing needs it, retrying every 500 ms on the manager's
 * handler until it can. An active call ends the task with no retry. Otherwise tonePlaying must be
 * false, and either both players must be stopped with no route or the manager must say the player
 * keeps playing. Then Bluetooth SCO, the audio mode, audio focus and the stream volume are put
 * back.
 */
package app.audio.callroute;

import com.glocom.AndroidSDK.CSRControl;
import com.milalia.eptt.android.common.tunable.platforms.ThalesLink;
import com.milalia.eptt.jcommon.Debugger;

import b.a.a.a.thales.PermissionResult;

public final class CleanupTask implements Runnable {
    public final CallAudioManager controller;

    @Override
    public final void run() {
        CallAudioManager callAudioManager = this.controller;
        boolean hasActiveCall = callAudioManager.hasActiveCall();
        boolean shouldPlayerKeepPlaying = callAudioManager.shouldPlayerKeepPlaying();
        Debugger.w("Audio", "post cleanup task, inCall=" + hasActiveCall + ", shouldPlayerBeContinuouslyPlaying=" + shouldPlayerKeepPlaying + ", shouldDelayAudioCleanup=" + callAudioManager.tonePlaying);
        if (hasActiveCall) {
            Debugger.w("Audio", "We're in another call or player should be continuously running. Skip cleanup.");
        } else {
            AudioPlayer voicePlayer = callAudioManager.voicePlayer;
            boolean cleanedUp;
            // cleanedUp is true only when neither the voice nor the tone player is playing or
            // holds a route.
            if (!voicePlayer.playing && voicePlayer.route == null) {
                AudioPlayer tonePlayer = callAudioManager.tonePlayer;
                cleanedUp = !tonePlayer.playing && tonePlayer.route == null;
            } else {
                cleanedUp = false;
            }
            if (!callAudioManager.tonePlaying && (cleanedUp || shouldPlayerKeepPlaying)) {
                Debugger.i("Audio", "doFinishCleanup");
                if (callAudioManager.tunables instanceof ThalesLink) {
                    // Reads the field so the class is initialised before CSRControl is used.
                    int ignored = PermissionResult.granted;
                    CSRControl.cvc_off();
                    CSRControl.onHook();
                }
                callAudioManager.setupBluetoothSco();
                if (callAudioManager.tunables.changeInCallAudioMode && !callAudioManager.tunables.audioModeAlwaysInCommunication) {
                    Debugger.i("Audio", "Restore audio mode to normal");
                    // Mode 0 is AudioManager.MODE_NORMAL; it is only restored when the tunables
                    // change the mode for calls and don't keep it in communication permanently.
                    callAudioManager.audioManager.setMode(0);
                }
                if (!callAudioManager.isTwoPinHeadset()) {
                    callAudioManager.releaseAudioFocus(false);
                }
                CallAudioManager.CallVolumeController callVolumeController = callAudioManager.callVolume;
                Debugger.i("CallVolume", "cleanup");
                callVolumeController.needsSetup = false;
                CallAudioManager.restoreStreamVolume(callVolumeController.manager);
            } else {
                Debugger.i("Audio", "Delaying audio cleanup, cleanedUp=" + cleanedUp + ", shouldPlayerBeContinuouslyPlaying=" + shouldPlayerKeepPlaying);
                // tonePlaying delays the finish by one round. Example: with tonePlaying true and
                // both players idle, this pass sets it to false and the pass 500 ms later
                // finishes. While the players are still busy, it stays true.
                callAudioManager.tonePlaying = !(cleanedUp || shouldPlayerKeepPlaying);
                callAudioManager.handler.postDelayed(new CleanupTask(callAudioManager), 500L);
            }
        }
    }

    public CleanupTask(CallAudioManager callAudioManager) {
        this.controller = callAudioManager;
    }
}
