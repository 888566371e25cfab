/*
 * Converts the two rocker switch broadcasts into onRockerSwitchChanged calls on a single
 * registered listener. The constructor builds the filter of both actions, getIntentFilter exposes
 * it, and registerRockerSwitchListener supplies the listener that onReceive calls.
 */
package com.milalia.eptt.android.common.bluebird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.RockerSwitchSource;

public class BluebirdRockerSwitchReceiver extends BroadcastReceiver
        implements RockerSwitchSource {
    private static final String TAG = "BRSR";

    private static final String INTENT_ACTION_ROCKER_RIGHT = "com.bluebird.android.barcodeservice.KEY_PTT_SELECT_RIGHT";

    private static final String INTENT_ACTION_ROCKER_LEFT = "com.bluebird.android.barcodeservice.KEY_PTT_SELECT_LEFT";

    private final IntentFilter intentFilter;

    /**
     * Set only through registerRockerSwitchListener; a later call replaces the earlier listener,
     * and nothing here clears it.
     */
    private RockerSwitchListener rockerSwitchListener;

    public BluebirdRockerSwitchReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_ROCKER_RIGHT);
        intentFilter.addAction(INTENT_ACTION_ROCKER_LEFT);
    }

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // The listener is used without a null check, so registerRockerSwitchListener has to run
        // before the first rocker broadcast. Left passes 1 and right passes 2; any other action
        // does nothing.
        if (action != null) {
            switch (action) {
                // left selects the earpiece, right the speaker
                case INTENT_ACTION_ROCKER_LEFT:
                    rockerSwitchListener.onRockerSwitchChanged(1);
                    break;
                case INTENT_ACTION_ROCKER_RIGHT:
                    rockerSwitchListener.onRockerSwitchChanged(2);
                    break;
            }
        }
    }

    @Override
    public void registerRockerSwitchListener(RockerSwitchListener rockerSwitchListener) {
        this.rockerSwitchListener = rockerSwitchListener;
    }
}
