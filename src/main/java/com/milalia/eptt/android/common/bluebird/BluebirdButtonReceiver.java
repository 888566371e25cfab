package com.milalia.eptt.android.common.bluebird;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.KeyEventReceiver;

import app.ptt.util.LogUtil;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.BluebirdRP350;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Receives the scanner service's PTT press and release broadcasts and forwards them as onPttDown
 * and onPttUp to the inherited pttListener. The filter built in the constructor and returned by
 * getIntentFilter lists exactly these two actions. isManufacturerMatch limits use to one
 * platform's tunables, and only a PTT button is reported.
 */
public class BluebirdButtonReceiver extends KeyEventReceiver {
    private static final String TAG = "BBR";

    private static final String INTENT_ACTION_PTT_PRESS = "com.bluebird.android.barcodeservice.KEY_PTT_PRESS";

    private static final String INTENT_ACTION_PTT_RELEASE = "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE";

    private final IntentFilter intentFilter;

    /**
     * The same filter instance is returned by every getIntentFilter call, covering press and
     * release only.
     */
    public BluebirdButtonReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_PTT_PRESS);
        intentFilter.addAction(INTENT_ACTION_PTT_RELEASE);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return false;
    }

    @Override
    public boolean hasOtherEvents() {
        return false;
    }

    @Override
    public boolean isManufacturerMatch() {
        // Matches only when the tunables object is an instance of the imported platform class; a
        // null tunables object gives false.
        return PlatformTunablesHelper.tunables() instanceof BluebirdRP350;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i(TAG, LogUtil.startMessage("Broadcast received: ").append(intent.getAction()).toString());
        final String action = intent.getAction();
        // A switch on a null String throws NullPointerException, so the action is checked first;
        // actions outside the two cases leave the switch without effect.
        if (action != null) {
            switch (action) {
                case INTENT_ACTION_PTT_RELEASE:
                    // The listener is checked inside each case, so a broadcast that arrives before
                    // a listener is set is logged and then dropped.
                    if (pttListener != null) {
                        pttListener.onPttUp();
                    }
                    break;
                case INTENT_ACTION_PTT_PRESS:
                    if (pttListener != null) {
                        pttListener.onPttDown();
                    }
                    break;
            }
        }
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public boolean debounceEvents() {
        return true;
    }

}
