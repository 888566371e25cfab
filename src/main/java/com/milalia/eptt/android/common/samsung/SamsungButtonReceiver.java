/*
 * Decodes hard-key report broadcasts into PTT and emergency press and release callbacks; each
 * broadcast carries a key code and a report type as int extras. Both filter actions share one
 * decoding path in onReceive. The receiver is a candidate only when the platform tunables object
 * is an instance of the matching platform class.
 */
package com.milalia.eptt.android.common.samsung;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.KeyEventReceiver;

import app.ptt.util.LogUtil;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.SamsungXCoverPro;
import com.milalia.eptt.jcommon.Debugger;

public class SamsungButtonReceiver extends KeyEventReceiver {
    private static final String TAG = "SMBR";

    private final IntentFilter intentFilter = new IntentFilter();

    private static final String INTENT_ACTION1 = "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";

    private static final String INTENT_ACTION2 = "com.samsung.android.knox.intent.action.HARD_KEY_PRESS";

    private static final String EXTRA_KEY_CODE = "com.samsung.android.knox.intent.extra.KEY_CODE";
    private static final String EXTRA_REPORT_TYPE = "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE";

    private static final int KEYCODE_PTT = 1015;
    private static final int KEYCODE_EMERGENCY = 1079;

    /**
     * Values of the report type extra. Any other value, including the default 0 used when the
     * extra is missing, is ignored.
     */
    private static final int KEY_ACTION_DOWN = 1;
    private static final int KEY_ACTION_UP = 2;

    public SamsungButtonReceiver() {
        intentFilter.addAction(INTENT_ACTION1);
        intentFilter.addAction(INTENT_ACTION2);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    // Tell base class what to support (True/False) here.
    @Override public boolean hasPttButton() {return true;}
    @Override public boolean hasEmergencyButton() {return true;}
    @Override public boolean hasEmergencyAction() {return false;}
    @Override public boolean hasOtherEvents() {return false;}
    @Override public boolean debounceEvents() {return false;}

    @Override
    public boolean isManufacturerMatch() {
        return PlatformTunablesHelper.tunables() instanceof SamsungXCoverPro;
    }

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        if (pIntent == null) return;
        
        String action = pIntent.getAction();
        if (action == null) return;
        
        Debugger.i(TAG, LogUtil.startBuilder("onReceive: a=").append(action).toString());

        if (action.equalsIgnoreCase(INTENT_ACTION1) || action.equalsIgnoreCase(INTENT_ACTION2)) {
            // A missing extra yields 0, which matches neither key code, so such a broadcast does
            // nothing.
            int keyCode = pIntent.getIntExtra(EXTRA_KEY_CODE, 0);
            int keyAction = pIntent.getIntExtra(EXTRA_REPORT_TYPE, 0);

            // Handle keypress.
            if (keyCode == KEYCODE_PTT && pttListener != null) {
                if (keyAction == KEY_ACTION_DOWN) pttListener.onPttDown();
                else if (keyAction == KEY_ACTION_UP) pttListener.onPttUp();
                return;
            }
            
            // Emergency key events are dropped while no emergency listener is registered.
            if (keyCode == KEYCODE_EMERGENCY && emergencyListener != null) {
                if (keyAction == KEY_ACTION_DOWN) emergencyListener.onEmergencyDown();
                else if (keyAction == KEY_ACTION_UP) emergencyListener.onEmergencyUp();
            }
        }
    }
}
