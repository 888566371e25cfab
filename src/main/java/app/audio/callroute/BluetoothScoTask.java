/*
 * Starts Bluetooth SCO on the manager's AudioManager, and 3000 ms later, on the manager's handler,
 * runs ResetFlagTask to clear its btScoCycling flag.
 */
package app.audio.callroute;

public final class BluetoothScoTask implements Runnable {
    public final CallAudioManager controller;

    @Override
    public final void run() {
        CallAudioManager callAudioManager = this.controller;
        callAudioManager.audioManager.startBluetoothSco();
        callAudioManager.handler.postDelayed(new ResetFlagTask(callAudioManager), 3000L);
    }

    public BluetoothScoTask(CallAudioManager callAudioManager) {
        this.controller = callAudioManager;
    }
}
