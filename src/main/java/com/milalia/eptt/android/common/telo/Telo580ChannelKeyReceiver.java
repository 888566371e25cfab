/*
 * Turns the Telo580 and Telo580P channel-key broadcasts into channel-list steps for a registered
 * listener. The constructor builds one filter for the two key-release actions. The framework
 * delivers matching broadcasts to onReceive, which forwards each one to whichever listener
 * registerChannelKeyListener stored last. Nothing is sent on until a listener has been registered.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.audio.routing.ChannelSelector;
import app.base.ChannelKeyReceiverBase;
import app.base.KeyDevice;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Telo580;
import com.milalia.eptt.android.common.tunable.platforms.Telo580P;
import app.ptt.util.LogUtil;

public class Telo580ChannelKeyReceiver extends ChannelKeyReceiverBase {

    private static final String TAG = "TCKR";

    /**
     * Holds only the latest listener. A later registration replaces it, and registering null
     * silences the receiver.
     */
    private KeyDevice.ChannelKeyListener channelKeyListener = null;

    private final IntentFilter intentFilter;

    private static final String CHANNEL_UP = "android.intent.action.CHANNELUP.up";
    private static final String CHANNEL_DOWN = "android.intent.action.CHANNELDOWN.up";

    public Telo580ChannelKeyReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(CHANNEL_UP);
        intentFilter.addAction(CHANNEL_DOWN);
        // For ordered broadcasts, higher-priority receivers run first, so 1000 places this one
        // ahead of receivers left at the default priority.
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        PlatformTunables pt = PlatformTunablesHelper.tunables();
        // True for either model, so one receiver covers both platform variants.
        return pt instanceof Telo580 || pt instanceof Telo580P;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();
        LogUtil.info("onReceive: a=", a, TAG);

        // bail if action is bogus or there's nothing to notify
        if (a == null || channelKeyListener == null) {
            return;
        }

        // The down key steps to the next channel and the up key to the previous one. Any other
        // action matches neither branch and is ignored.
        if (a.equals(CHANNEL_DOWN)) {
            channelKeyListener.selectNext();
        } else if (a.equals(CHANNEL_UP)) {
            channelKeyListener.selectPrevious();
        }
    }

    @Override
    public void registerChannelKeyListener(KeyDevice.ChannelKeyListener l) {
        channelKeyListener = l;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    public boolean isSequential() {
        return true;
    }

    @Override
    public boolean isInfinite() {
        return true;
    }

}
