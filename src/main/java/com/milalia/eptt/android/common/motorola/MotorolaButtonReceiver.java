/*
 * Turns the device's PTT button broadcasts into press and release callbacks for the key-event
 * framework. The constructor fills one IntentFilter with the down and up actions. The base class
 * relies on getIntentFilter and isManufacturerMatch, and onReceive forwards each matching
 * broadcast to pttListener.
 */
package com.milalia.eptt.android.common.motorola;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.KeyEventReceiver;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Motorola;
import com.milalia.eptt.jcommon.Debugger;

public class MotorolaButtonReceiver extends KeyEventReceiver {
	private static final String TAG = "MBR";

    private static final String DOWN = "android.intent.action.ACTION_PTT_BUTTON_DOWN";
    private static final String UP = "android.intent.action.ACTION_PTT_BUTTON_UP";

    /**
     * Built once per instance and returned unchanged by getIntentFilter, so both actions are added
     * in the constructor before the filter is handed out.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    public MotorolaButtonReceiver() {
        intentFilter.addAction(DOWN);
        intentFilter.addAction(UP);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    // Tell base class what to support (True/False) here.
    @Override public boolean hasPttButton() {return true;}
    @Override public boolean hasEmergencyButton() {return false;}
    @Override public boolean hasEmergencyAction() {return false;}
    @Override public boolean hasOtherEvents() {return false;}
    /**
     * The only receiver shown that asks for its events to be debounced.
     */
    @Override public boolean debounceEvents() {return true;}

	@Override
	public boolean isManufacturerMatch() {
		// True only when the active platform tunables object is a Motorola instance, so the result
		// depends on the tunables chosen at runtime, not on any intent.
		return PlatformTunablesHelper.tunables() instanceof Motorola;
	}

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		String action = pIntent.getAction();
		Debugger.i(TAG, "onReceive: " + pContext + ", " + pIntent);

        // Broadcasts that arrive before a PTT listener is registered are dropped, and any other
        // action is ignored; matching ignores case.
        if (action != null && pttListener != null) {
            if (action.equalsIgnoreCase(DOWN)) pttListener.onPttDown();
            else if (action.equalsIgnoreCase(UP)) pttListener.onPttUp();
        }
	}
}
