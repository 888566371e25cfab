/*
 * Maps two generic PTT down and up broadcasts onto the inherited pttListener's onPttDown and
 * onPttUp. The constructor builds the filter of those two actions and getIntentFilter returns it.
 * isManufacturerMatch tests the same platform class as CatButtonReceiver, so both receivers match
 * on the same tunables. Only a PTT button is reported.
 */
package com.milalia.eptt.android.common.bullit;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.KeyEventReceiver;

import app.ptt.util.LogUtil;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Cat;
import com.milalia.eptt.jcommon.Debugger;

public class BullitButtonReceiver extends KeyEventReceiver {
    private static final String TAG = "BBR";

    private static final String INTENT_ACTION_PTT_KEY_DOWN = "com.zello.ptt.down";

    private static final String INTENT_ACTION_PTT_KEY_UP = "com.zello.ptt.up";

    private final IntentFilter intentFilter;

    /**
     * Built once; every getIntentFilter call returns this instance.
     */
    public BullitButtonReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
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
        // True only for tunables that are an instance of the imported platform class; null
        // tunables give false.
        return PlatformTunablesHelper.tunables() instanceof Cat;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i(TAG, LogUtil.startMessage("Broadcast recieved: ").append(intent.getAction()).toString());
        // The listener is checked before the action is read, so with no listener the broadcast is
        // only logged.
        if (pttListener != null) {
            String action = intent.getAction();
            if (action != null) {
                // The down action must match exactly, while the up action matches in any letter
                // case; any other action causes no call.
                if (action.equals(INTENT_ACTION_PTT_KEY_DOWN)) {
                    pttListener.onPttDown();
                } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP)) {
                    pttListener.onPttUp();
                }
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
