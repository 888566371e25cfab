/*
 * Turns on the recorder's emergency mode and then restarts the recorder, so the restarted recorder
 * runs with the flag already set.
 */
package app.audio.callroute;

import com.milalia.eptt.jcommon.Debugger;

public final class EmergencyRestartTask implements Runnable {
    public final CallAudioManager controller;

    @Override
    public final void run() {
        CallAudioManager callAudioManager = this.controller;
        Debugger.w("Audio", "Restart recorder for emergency mode");
        callAudioManager.recorder.setEmergencyMode(true);
        callAudioManager.recorder.restart();
    }

    public EmergencyRestartTask(CallAudioManager callAudioManager) {
        this.controller = callAudioManager;
    }
}
