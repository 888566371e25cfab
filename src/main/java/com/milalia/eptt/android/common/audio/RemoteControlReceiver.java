/*
 * A static handler slot is filled through setWiredHeadsetProcessor and read on every broadcast.
 * The receiver instance that the system creates therefore needs no reference to whoever set the
 * handler.
 */
package com.milalia.eptt.android.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import app.audio.callroute.HeadsetButtonHandler;

/**
 * Receives media button broadcasts (the wired headset button) and hands their key events to the
 * headset button handler the service sets; a handled key is not passed on to other receivers.
 */
public class RemoteControlReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance sees the same handler. While it is null, media button
     * events are ignored.
     */
    private static HeadsetButtonHandler wiredHeadsetProcessor = null;

    public static void setWiredHeadsetProcessor(HeadsetButtonHandler processor) {
        wiredHeadsetProcessor = processor;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            return;
        }
        KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        // The handler is read once into a local, so it cannot become null between the null check
        // and the call if it is cleared in the meantime.
        HeadsetButtonHandler processor = wiredHeadsetProcessor;
        // abortBroadcast applies only to ordered broadcasts, so it is called only after
        // isOrderedBroadcast returns true. A key the handler declines still reaches the other
        // receivers.
        if (event != null && processor != null && processor.handleHeadsetButton(event) && isOrderedBroadcast()) {
            abortBroadcast();
        }
    }
}
