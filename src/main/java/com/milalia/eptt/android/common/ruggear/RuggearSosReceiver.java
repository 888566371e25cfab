/*
 * Maps hardware SOS broadcasts and Bluetooth headset vendor-specific events into PTT, emergency
 * and emergency-action callbacks. onReceive first passes every intent to onReceiveBT, which
 * decodes headset TALK and SOS events. Only when onReceiveBT reports that it consumed nothing is
 * the intent checked against the two SOS actions, which end the emergency through the emergency
 * action listener's call manager. One IntentFilter, filled in the constructor, holds both SOS
 * actions, the headset event action and the vendor category.
 */
package com.milalia.eptt.android.common.ruggear;

import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import app.base.KeyEventReceiver;

import app.ptt.util.LogUtil;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Ruggear;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Intent Reception support for Ruggear devices: SOS button intents and Bluetooth headset
 * vendor specific events.
 */
public class RuggearSosReceiver extends KeyEventReceiver {
	private static final String TAG = "RSR";
	
	private static final String TALK_STRING_BT = "TALK";
	private static final String SOS_STRING_BT = "SOS";

	private static final String INTENT_CATEGORY_BT = "android.bluetooth.headset.intent.category.companyid.85";
	private static final String INTENT_ACTION_SOS_KEY = "android.intent.action.SOS_BUTTON";
    private static final String INTENT_ACTION_SOS_KEY_RG720 = "android.intent.action.SOS_ACTION";

	private final IntentFilter intentFilter = new IntentFilter();

	public RuggearSosReceiver() {
		intentFilter.addAction(INTENT_ACTION_SOS_KEY);
		intentFilter.addAction(INTENT_ACTION_SOS_KEY_RG720);
		// An intent matches only if each of its categories is listed in the filter. Intents that
		// carry no category still match, so the SOS actions are unaffected by this line.
		intentFilter.addCategory(INTENT_CATEGORY_BT);
		intentFilter.addAction(android.bluetooth.BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);
	}

	@Override
	public IntentFilter getIntentFilter() {
		return intentFilter;
	}

    @Override public boolean hasPttButton() {return true;}
    @Override public boolean hasEmergencyButton() {return true;}
    @Override public boolean hasEmergencyAction() {return true;}
    @Override public boolean hasOtherEvents() {return false;}
    @Override public boolean debounceEvents() {return false;}

	/**
	 * Returns true only when a vendor headset event named TALK or SOS carried a command of 1 or 0
	 * and the matching listener was called. Any other intent, name or command returns false, which
	 * lets onReceive try the SOS actions.
	 */
	private boolean onReceiveBT(Intent pIntent) {
		boolean result = false;
		String action = pIntent.getAction();
		Debugger.i(TAG, "BT Broadcast received: " + action);

		if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(action)) {
			String eventName = null;
			// Stays 0 when the event has no second argument, so a TALK or SOS event carrying only
			// its name is treated as a release.
			Integer eventCmd = 0;

			Bundle extras = pIntent.getExtras();
			Object[] args = extras != null ?
					(Object[]) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS) : null;
					// The first argument is the event name. If it is missing or not a String,
					// eventName stays null and the event is not consumed.
					if (args != null && args.length > 0 && args[0] instanceof String) eventName = (String) args[0];

					LogUtil.logWithTag("BT Broadcast received: eventName: ", eventName, TAG);

					if (eventName != null && eventName.equals(TALK_STRING_BT)) { // Talk BT Button at headset
						if (args.length > 1) eventCmd = ((Integer) args[1]).intValue();

						Debugger.i(TAG, "BT PTT Broadcast received: eventName: " + eventCmd);

						// Example: args {"TALK", 1} calls onPttDown, {"TALK", 0} calls onPttUp,
						// and {"TALK", 2} returns false without calling anything.
						if (eventCmd == 1) {
							pttListener.onPttDown();
						} else if (eventCmd == 0) {
							pttListener.onPttUp();
						} else {
							return result;
						}
					} else if (eventName != null && eventName.equals(SOS_STRING_BT)) { // SOS BT Button at headset
						if (args.length > 1) eventCmd = ((Integer) args[1]).intValue();

						Debugger.i(TAG, "BT SOS Broadcast received: eventName: " + eventCmd);

						if (eventCmd == 1) {// alert on
							emergencyListener.onEmergencyDown();
						} else if (eventCmd == 0) {// alert off
							emergencyListener.onEmergencyUp();
						} else {
							return result;
						}
					} else {
						return result;
					}

					// Reached only after a listener has been called, which marks the intent as
					// consumed.
					result = true;
		}

		return result;
	}

	@Override
	public boolean isManufacturerMatch() {
		return PlatformTunablesHelper.tunables() instanceof Ruggear;
	}

	@Override
	public void onReceive(Context pContext, Intent pIntent) {
		Debugger.i(TAG, LogUtil.startBuilder("Broadcast received: ").append(pIntent.getAction()).toString());

		if (!onReceiveBT(pIntent)) {
			// SOS actions are acted on only once an emergency action listener is registered. That
			// listener must be the app.audio.routing.EmergencyActionListener type for the cast to
			// reach the call manager's onEmergencyTimeout.
			if (emergencyActionListener != null) {
				String action = pIntent.getAction();
				if (action != null && (action.equals(INTENT_ACTION_SOS_KEY) || action.equals(INTENT_ACTION_SOS_KEY_RG720)))
				((app.audio.routing.EmergencyActionListener) emergencyActionListener).receiverManager.chatManager.callManager.onEmergencyTimeout();
			}
		}
	}
}
