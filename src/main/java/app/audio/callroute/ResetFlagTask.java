/*
 * Clears the manager's btScoCycling flag; BluetoothScoTask posts this task 3000 ms after starting
 * Bluetooth SCO.
 */
package app.audio.callroute;

public class ResetFlagTask implements Runnable {
    public final CallAudioManager controller;

    public ResetFlagTask(CallAudioManager controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        synchronized (this) {
            this.controller.btScoCycling = false;
        }
    }
}
