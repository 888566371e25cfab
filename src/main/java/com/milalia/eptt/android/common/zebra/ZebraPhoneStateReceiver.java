package com.milalia.eptt.android.common.zebra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.base.IntentReceiver;

import com.milalia.eptt.jcommon.Debugger;

/**
 * BroadcastReceiver that handles phone state events on Zebra devices.
 *
 * Repeated broadcasts of the same state are ignored by comparing against `lastState`.
 */

public class ZebraPhoneStateReceiver extends IntentReceiver {
    private static final String TAG = "ZPSR";

    /**
     * Starts as "none", so the first real state is never treated as a repeat.
     */
    private String lastState = "none";

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("wfc.voice.PHONE_STATE");
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());

        if (listener == null) return;

        Bundle extras = intent.getExtras();
        if(extras == null) {
            return;
        }

        // A broadcast that has extras but no "state" extra gives null here, and is ignored.
        String state = extras.getString("state");
        if (state == null) {
            return;
        }
        String fromNumber = extras.getString("number");

        if (state.equals(lastState)) {
            // De-dupe
            return;
        }

        Debugger.i(TAG, "state=" + state + ", number=" + fromNumber);

        // Unknown states fire no callback, but they still become lastState, so a later known state
        // is still seen as a change.
        switch (state) {
            case "RINGING":
            case "CALLING":
                listener.onPress();
                break;
            case "IDLE":
                listener.onRelease();
                break;
            case "ACTIVE":
                listener.onLongPress();
                break;
        }

        lastState = state;
    }
}
