/*
 * Forwards PTT button broadcasts to the inherited pttListener from three sources: separate down
 * and up actions, plus one action whose KeyEvent extra carries the direction. The constructor puts
 * all three actions into the filter returned by getIntentFilter. isManufacturerMatch accepts one
 * platform's tunables, and only a PTT button is reported.
 */
package com.milalia.eptt.android.common.bullit;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import app.base.KeyEventReceiver;

import app.ptt.util.LogUtil;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Cat;
import com.milalia.eptt.jcommon.Debugger;

public class CatButtonReceiver extends KeyEventReceiver {
    private static final String TAG = "CBR";

    private static final String INTENT_ACTION_PTT_KEY_DOWN = "com.android.ptt.down";

    private static final String INTENT_ACTION_PTT_KEY_UP = "com.android.ptt.up";

    private static final String INTENT_ACTION_PTT_BUTTON_KODIAK = "com.kodiak.intent.action.PTT_Button";

    private final IntentFilter intentFilter;

    /**
     * The filter is built once and shared by every getIntentFilter call; removing an action here
     * stops that broadcast from ever reaching onReceive.
     */
    public CatButtonReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
        intentFilter.addAction(INTENT_ACTION_PTT_BUTTON_KODIAK);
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
        return PlatformTunablesHelper.tunables() instanceof Cat;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // A null action is logged as the text "null" so the message is still written.
        LogUtil.appendAndLogInfo(LogUtil.startMessage("Broadcast received: "), action != null ? action : "null", TAG);
        // Nothing is forwarded without a listener or an action. The down action must match
        // exactly, while the other two match ignoring letter case.
        if (pttListener != null && action != null) {
            if (action.equals(INTENT_ACTION_PTT_KEY_DOWN)) {
                pttListener.onPttDown();
            } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP)) {
                pttListener.onPttUp();
            } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_BUTTON_KODIAK)) {
                Debugger.w(TAG, "Got Kodiak intent.");
                //com.kodiak.intent.action.PTT_Button triggered when PTT button(s) pressed/released
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    Object obj = bundle.get("android.intent.extra.KEY_EVENT");
                    if (obj instanceof KeyEvent) {
                        KeyEvent keyEvent = (KeyEvent) obj;
                        // ACTION_DOWN maps to onPttDown and ACTION_UP to onPttUp; any other key
                        // action, such as ACTION_MULTIPLE, is ignored.
                        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                            pttListener.onPttDown();
                        } else if (keyEvent.getAction() == KeyEvent.ACTION_UP) {
                            pttListener.onPttUp();
                        }
                    }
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
