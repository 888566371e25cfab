/*
 * Steps through channels on the Telo390 in response to its forward and backward key broadcasts.
 * The filter built in the constructor admits both actions. onReceive forwards a broadcast to the
 * stored listener only when the broadcast is addressed to this app's package.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.audio.routing.ChannelSelector;
import app.base.ChannelKeyReceiverBase;
import app.base.KeyDevice;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Telo390;

public class TeloChannelKeyReceiver extends ChannelKeyReceiverBase {

    /**
     * Replaced by each registerChannelKeyListener call. While it is null, onReceive does nothing.
     */
    private KeyDevice.ChannelKeyListener channelKeyListener = null;

    private final IntentFilter intentFilter;

    private static final String PKGNAME = "pkgname";
    private static final String ACTION_CHANNEL_SELECT_FORWARD = "com.android.action.KEYCODE_FORWARD_NEW";
    private static final String ACTION_CHANNEL_SELECT_BACKWARD = "com.android.action.KEYCODE_BACKWARD";

    public TeloChannelKeyReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_CHANNEL_SELECT_FORWARD);
        intentFilter.addAction(ACTION_CHANNEL_SELECT_BACKWARD);
        // Priority 1000 places this receiver among the first to get ordered key broadcasts.
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return PlatformTunablesHelper.tunables() instanceof Telo390;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();
        // Unlike the keyboard receiver, this one rejects a missing package extra: equals(null) is
        // false, so the guard below returns.
        String p = intent.getStringExtra(PKGNAME);
    
        // bail if action is bogus, there's nothing to notify
        // or we are directed to the wrong package name
        if (a == null
                || !context.getPackageName().equals(p)
                || channelKeyListener == null
           ) {
            return;
        }

        // Forward maps to selectNext and backward to selectPrevious. An action outside the filter
        // passes the guard but matches neither branch.
        if (a.equals(ACTION_CHANNEL_SELECT_FORWARD)) {
            channelKeyListener.selectNext();
        } else if (a.equals(ACTION_CHANNEL_SELECT_BACKWARD)) {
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
        // buttons go up and down in order
        return true;
    }

    @Override
    public boolean isInfinite() {
        // keep going up and down - no end
        return true;
    }

}
