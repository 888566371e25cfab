/*
 * Turns the four P1 to P4 key-release broadcasts of the TeloM5 into direct channel choices. Each
 * action maps to a fixed index from 1 to 4. onReceive passes that index to the registered
 * listener, together with this receiver as the source, so the listener picks a channel by position
 * instead of stepping through the list.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.audio.routing.ChannelSelector;
import app.base.ChannelKeyReceiverBase;
import app.base.KeyDevice;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.TeloM5;
import app.ptt.util.LogUtil;

public class TeloM5ChannelKeyReceiver extends ChannelKeyReceiverBase {

    public static final String LOGIC_PACKAGENAME = "com.logicwireless.eptt.android";
    private static final String TAG = "T5CKR";

    /**
     * Only the latest registered listener is kept. Until one is registered, every broadcast is
     * dropped.
     */
    private KeyDevice.ChannelKeyListener channelKeyListener = null;

    private final IntentFilter intentFilter;

    private static final String CHANNEL_1 = "android.intent.action.P1.up";
    private static final String CHANNEL_2 = "android.intent.action.P2.up";
    private static final String CHANNEL_3 = "android.intent.action.P3.up";
    private static final String CHANNEL_4 = "android.intent.action.P4.up";

    public TeloM5ChannelKeyReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(CHANNEL_1);
        intentFilter.addAction(CHANNEL_2);
        intentFilter.addAction(CHANNEL_3);
        intentFilter.addAction(CHANNEL_4);
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return PlatformTunablesHelper.tunables() instanceof TeloM5;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();
        LogUtil.info("onReceive: a=", a, TAG);

        // bail if action is bogus or there's nothing to notify
        if (a == null || channelKeyListener == null) {
            return;
        }

        // A switch on strings compares with equals, and an action that matches no case has no
        // effect. For example, P3.up selects channel 3.
        switch (a) {
        case CHANNEL_1:
            channelKeyListener.selectChannel(this, 1);
            break;
        case CHANNEL_2:
            channelKeyListener.selectChannel(this, 2);
            break;
        case CHANNEL_3:
            channelKeyListener.selectChannel(this, 3);
            break;
        case CHANNEL_4:
            channelKeyListener.selectChannel(this, 4);
            break;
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
        // False because the keys select fixed positions rather than stepping in order.
        return false;
    }

    @Override
    public boolean isInfinite() {
        // False because only the four fixed positions 1 to 4 can be reached.
        return false;
    }

}
