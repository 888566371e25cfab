/*
 * Broadcast receiver that turns three channel intents into next, previous or numbered channel
 * selections. Each received intent marks the device available and records whether it steps through
 * channels (next/prev, infinite) or picks fixed numbers (select, sequential). The registered
 * listener must be a ChannelSelector.ChannelSelectController, because every call casts it to that
 * type.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.audio.routing.ChannelSelector;

import com.milalia.eptt.jcommon.Debugger;

public class ChannelKeyReceiver extends ChannelKeyReceiverBase {
    public final IntentFilter filter = new IntentFilter();
    public ChannelKeyListener channelListener = null;
    /**
     * Stays false until the first of these broadcasts arrives.
     */
    public boolean available = false;
    public boolean infinite = true;

    public ChannelKeyReceiver() {
        filter.addAction("android.intent.action.CHANNEL.next");
        filter.addAction("android.intent.action.CHANNEL.prev");
        filter.addAction("android.intent.action.CHANNEL.select");
    }

    @Override
    public boolean isInfinite() {
        return infinite;
    }

    @Override
    public boolean isSequential() {
        // Always the opposite of isInfinite, so exactly one of the two holds.
        return !infinite;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public boolean isManufacturerMatch() {
        return true;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i("ECKR", "Broadcast received: " + intent.getAction());
        String action = intent.getAction();
        if (action != null) {
            switch (action) {
                case "android.intent.action.CHANNEL.next":
                    available = true;
                    infinite = true;
                    if (channelListener != null) {
                        ((ChannelSelector.ChannelSelectController)channelListener).selectNext();
                    }
                    break;
                case "android.intent.action.CHANNEL.prev":
                    available = true;
                    infinite = true;
                    if (channelListener != null) {
                        ((ChannelSelector.ChannelSelectController)channelListener).selectPrevious();
                    }
                    break;
                case "android.intent.action.CHANNEL.select":
                    available = true;
                    infinite = false;
                    // A missing extra reads as -1, so no channel is selected, although available
                    // and infinite have already changed. For example, CHANNEL_NUMBER 3 calls
                    // selectChannel(this, 3).
                    int ch = intent.getIntExtra("android.intent.extra.CHANNEL_NUMBER", -1);
                    if (ch >= 0 && channelListener != null) {
                        ((ChannelSelector.ChannelSelectController)channelListener).selectChannel(this, ch);
                    }
            }
        }
    }

    @Override
    public void registerChannelKeyListener(ChannelKeyListener listener) {
        // Stored in channelListener, the field that onReceive reads.
        channelListener = listener;
    }
}
