/*
 * Sets audio up again with setupAudio(true, false) and then requests audio focus with
 * requestAudioFocus(true), in that order, on the manager passed in.
 */
package app.audio.callroute;

import com.milalia.eptt.jcommon.Debugger;

public final class VoiceCallEndTask implements Runnable {
    public final CallAudioManager controller;

    @Override
    public final void run() {
        CallAudioManager callAudioManager = this.controller;
        Debugger.w("Audio", "voiceCallEnded requestAudioFocus");
        callAudioManager.setupAudio(true, false);
        callAudioManager.requestAudioFocus(true);
    }

    public VoiceCallEndTask(CallAudioManager callAudioManager) {
        this.controller = callAudioManager;
    }
}
