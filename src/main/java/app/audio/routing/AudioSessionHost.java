/*
 * Wires a HeadsetButtonHandler to a PTT button state machine. The handler shares the given alarm
 * timers and gets a stop callback that releases the PTT key on the listener.
 */
package app.audio.routing;

import android.content.Context;

import app.audio.callroute.HeadsetButtonHandler;
import app.call.event.AlarmTimers;

import com.milalia.eptt.android.service.PttButtonStateMachine;

public class AudioSessionHost {
    public PttButtonStateMachine listener;
    public HeadsetButtonHandler audioController;
    public Context context;

    public AudioSessionHost(Context context, AlarmTimers timers) {
        listener = null;
        this.context = context;
        audioController = new HeadsetButtonHandler();
        audioController.callback = new AudioStopCallback();
        audioController.timer = timers;
    }

    public class AudioStopCallback implements HeadsetButtonHandler.HeadsetCallback {
        public final AudioSessionHost host = AudioSessionHost.this;

        public void onStop() {
            // listener starts null, so stops that arrive before a caller assigns it are dropped.
            if (listener != null) {
                listener.onKeyReleased(false);
            }
        }
    }
}
