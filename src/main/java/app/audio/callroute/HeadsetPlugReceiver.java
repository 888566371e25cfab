/*
 * Tracks the wired headset plug state from HEADSET_PLUG broadcasts. It reports each change, with
 * whether the headset has a microphone, to a CallAudioManager set as listener. state and
 * microphone hold the last values read.
 */
package app.audio.callroute;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.StatefulDevice;

import com.milalia.eptt.jcommon.Debugger;

public class HeadsetPlugReceiver extends BroadcastReceiver implements StatefulDevice {
    public StateListener listener;
    public int microphone;
    public int state;

    public HeadsetPlugReceiver(Context context) {
        // Registering a null receiver registers nothing but returns the current sticky
        // HEADSET_PLUG intent, or null if none was sent. state starts from the present plug
        // status, and since no listener is set yet, nothing is reported.
        Intent stickyIntent = context.registerReceiver(null, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        onReceive(context, stickyIntent);
    }

    @Override
    public int getState() {
        return this.state;
    }

    @Override
    public void setListener(StateListener stateListener) {
        this.listener = stateListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        // A null intent leaves state and microphone unchanged.
        if (intent != null) {
            action = intent.getAction();
        } else {
            action = null;
        }
        StringBuilder message = new StringBuilder("onReceive, action=");
        Debugger.i("HR", message.append(action != null ? action : "null").toString());
        if (action != null && action.equals("android.intent.action.HEADSET_PLUG")) {
            boolean hasMicrophone = false;
            // A missing extra reads as 0.
            this.state = intent.getIntExtra("state", 0);
            this.microphone = intent.getIntExtra("microphone", 0);
            Debugger.i("HR", new StringBuilder("onReceive: state:").append(this.state).append(", mic: ").append(this.microphone).toString());
            StateListener listener = this.listener;
            // The listener must be a CallAudioManager; the cast fails for any other StateListener.
            if (listener != null) {
                int currentState = this.state;
                // Only a microphone value of exactly 1 counts as having a microphone.
                if (this.microphone == 1) {
                    hasMicrophone = true;
                }
                ((CallAudioManager) listener).onStateChanged(currentState, hasMicrophone);
            }
        }
    }
}
