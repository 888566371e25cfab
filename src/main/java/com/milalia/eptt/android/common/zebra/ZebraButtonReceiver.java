/*
 * Turns button broadcasts on Zebra devices into push-to-talk down and up calls on the inherited
 * pttListener. The constructor builds one filter for four button actions, and getIntentFilter
 * returns that filter to whatever registers the receiver. The capability methods report a PTT
 * button only, with no emergency button or action, no other events and no debouncing.
 * isManufacturerMatch decides by platform tunables type whether this receiver applies. onReceive
 * reads the KeyEvent carried in each matching broadcast and forwards it by its action.
 */
package com.milalia.eptt.android.common.zebra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import app.base.KeyEventReceiver;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Zebra;
import com.milalia.eptt.jcommon.Debugger;

/**
 * BroadcastReceiver that handles PTT button events on Zebra devices.
 */

public class ZebraButtonReceiver extends KeyEventReceiver {
    private static final String TAG = "ZBR";

    /**
     * Built once in the constructor, so every getIntentFilter call returns this same instance.
     */
    private final IntentFilter intentFilter;

    public ZebraButtonReceiver() {
        intentFilter = new IntentFilter();
        // Two action prefixes, each with an L2 and an R2 action, make four actions in all.
        intentFilter.addAction("com.symbol.button.L2");
        intentFilter.addAction("com.symbol.button.R2");
        intentFilter.addAction("com.motorolasolutions.button.L2");
        intentFilter.addAction("com.motorolasolutions.button.R2");
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean hasEmergencyButton() {
        return false;
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasOtherEvents() {
        return false;
    }

    @Override
    public boolean debounceEvents() {
        return false;
    }

    @Override
    public boolean isManufacturerMatch() {
        // True only when the current platform tunables object is a Zebra instance.
        return PlatformTunablesHelper.tunables() instanceof Zebra;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());

        // With no listener there is nothing to notify, so the broadcast is only logged.
        if (pttListener == null) return;

        String action = intent.getAction();

        // Repeats the four filter actions, compared without regard to case.
        if (action.equalsIgnoreCase("com.symbol.button.L2") || action.equalsIgnoreCase("com.symbol.button.R2")
                || action.equalsIgnoreCase("com.motorolasolutions.button.L2") || action.equalsIgnoreCase("com.motorolasolutions.button.R2") ) {
            Bundle bundle = intent.getExtras();
            if(bundle == null) {
                Debugger.e(TAG, "No extras");
                return;
            }

            // The key event comes from the standard Intent.EXTRA_KEY_EVENT extra; a missing extra
            // or one of another type is logged and dropped.
            Object keyEvent = bundle.get(Intent.EXTRA_KEY_EVENT);
            if(!(keyEvent instanceof KeyEvent)) {
                Debugger.e(TAG, "no key event or wrong type");
                return;
            }
            final KeyEvent event = (KeyEvent) keyEvent;
            int evAction = event.getAction();
            // 0 is KeyEvent.ACTION_DOWN and 1 is ACTION_UP; any other action, such as
            // ACTION_MULTIPLE (2), reaches neither callback.
            if(evAction == 0) {
                pttListener.onPttDown();
            } else if(evAction == 1) {
                pttListener.onPttUp();
            }
        }
    }
}
