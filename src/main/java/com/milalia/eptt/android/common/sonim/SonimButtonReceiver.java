/*
 * Receives Sonim PTT and SOS key broadcasts and forwards each press and release to the PTT or
 * emergency listener held by the KeyEventReceiver base. The constructor builds an IntentFilter of
 * the four actions, which getIntentFilter exposes. The capability overrides report a PTT button
 * and debounced events, and report an emergency button only when the platform tunables say so.
 * Each broadcast leads to at most one listener call.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.base.KeyEventReceiver;
import app.call.event.LogObserver;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Sonim;
import com.milalia.eptt.jcommon.Debugger;

public class SonimButtonReceiver extends KeyEventReceiver {
    private static final String TAG = "SBR";
    //ptt
    private final static String INTENT_ACTION_PTT_KEY_DOWN 	= "com.sonim.intent.action.PTT_KEY_DOWN";	// PTT pressed
    private	final static String INTENT_ACTION_PTT_KEY_UP 		= "com.sonim.intent.action.PTT_KEY_UP";		// PTT released
    //emergency
    private final static String INTENT_ACTION_SOS_KEY_DOWN 	= "com.sonim.intent.action.SOS_KEY_DOWN";	// SOS pressed
    private	final static String INTENT_ACTION_SOS_KEY_UP 		= "com.sonim.intent.action.SOS_KEY_UP";		// SOS released

    /**
     * Filled once in the constructor, and the same instance is returned by getIntentFilter. An
     * action added there is therefore part of the filter this receiver reports.
     */
    private final IntentFilter intentFilter = new IntentFilter();

	public SonimButtonReceiver() {
		super();
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_UP);
	}

    @Override
    public boolean debounceEvents()  { return true; }
    @Override
    public boolean hasEmergencyButton()  { return PlatformTunablesHelper.tunables().hasDedicatedEmergencyButton; }
    @Override
    public boolean hasEmergencyAction()  { return false; }
    @Override
    public boolean hasPttButton()        { return true; }
    @Override
    public boolean hasOtherEvents()      { return false; }
    @Override
    public boolean isManufacturerMatch() { return PlatformTunablesHelper.tunables() instanceof Sonim; }
    @Override
    public IntentFilter getIntentFilter(){ return intentFilter; }

	@Override
	public void onReceive(Context context, Intent intent) {
		// When no Debugger instance exists yet, logging falls back to android.util.Log under the
		// shared LogObserver tag.
		if (Debugger.getInstance() == null) {
			Log.i(LogObserver.TAG, "SBR Broadcast received: " + intent.getAction());
		} else {
			Debugger.i(TAG, "Broadcast received: " + intent.getAction());
		}

		String action = intent.getAction();
		// A null action, an unlisted action, or one whose listener is null is dropped with no
		// effect. Only PTT_KEY_UP is compared ignoring case.
		if (action != null) {
			if (action.equals(SonimButtonReceiver.INTENT_ACTION_PTT_KEY_DOWN) && pttListener != null) {
				// fire ptt listener on Down
				pttListener.onPttDown();

			} else if (action.equalsIgnoreCase(SonimButtonReceiver.INTENT_ACTION_PTT_KEY_UP) && pttListener != null) {
				// fire ptt listener on Up
				pttListener.onPttUp();

			} else if (action.equals(SonimButtonReceiver.INTENT_ACTION_SOS_KEY_DOWN) && emergencyListener != null) {
				// fire emergency listener on Down
				emergencyListener.onEmergencyDown();

			} else if (action.equals(SonimButtonReceiver.INTENT_ACTION_SOS_KEY_UP) && emergencyListener != null) {
				// fire emergency listener on Up
				emergencyListener.onEmergencyUp();
			}
		}
	}
}
