/*
 * Turns the device's PTT button broadcasts into push-to-talk callbacks. The constructor fills one
 * IntentFilter with three button actions, and getIntentFilter hands it out. onReceive forwards
 * down and up to the pttListener inherited from KeyEventReceiver. isManufacturerMatch ties the
 * receiver to one platform's tunables, and the has... methods report a PTT button only.
 */
package com.milalia.eptt.android.common.bittium;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.KeyEventReceiver;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Bittium;
import com.milalia.eptt.jcommon.Debugger;

public class BittiumButtonReceiver extends KeyEventReceiver {
    private static final String TAG = "BBR";

    private final IntentFilter intentFilter;

    private static final String DOWN = "com.elektrobit.pttbutton.PTTBUTTON_DOWN";

    private static final String LONG_PRESS = "com.elektrobit.pttbutton.PTTBUTTON_LONG_PRESS";

    private static final String UP = "com.elektrobit.pttbutton.PTTBUTTON_UP";

    /**
     * The filter is built once, so every getIntentFilter call returns this same instance.
     */
    public BittiumButtonReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(DOWN);
        intentFilter.addAction(LONG_PRESS);
        intentFilter.addAction(UP);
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
        // True only when the current tunables object is an instance of the imported platform
        // class; instanceof gives false for null, so missing tunables mean no match.
        return PlatformTunablesHelper.tunables() instanceof Bittium;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Debugger.i(TAG, "onReceive: " + context + ", " + intent);
        // With no listener attached the broadcast is only logged, and a null action is never
        // compared. Actions match ignoring letter case, and an action other than down or up causes
        // no call.
        if (pttListener != null && action != null) {
            if (action.equalsIgnoreCase(DOWN)) {
                pttListener.onPttDown();
            } else if (action.equalsIgnoreCase(UP)) {
                pttListener.onPttUp();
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
