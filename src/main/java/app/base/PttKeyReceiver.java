/*
 * Registers eight PTT and SOS down/up actions in uppercase and lowercase spellings and maps each
 * to a listener call. Matching ignores case, so both spellings reach the same branch. PTT down/up
 * go to the PTT listener, and SOS down/up go to the emergency listener when one is set. The
 * receiver reports debounced PTT and emergency buttons, with no other events or emergency actions.
 */
package app.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.jcommon.Debugger;

/**
 * Generic receiver that turns PTT and SOS broadcast intents into button events
 */
public class PttKeyReceiver extends KeyEventReceiver {
    public final IntentFilter filter = new IntentFilter();

    /**
     * The filter is filled here, so every instance registers the same action set.
     */
    public PttKeyReceiver() {
        super();
        filter.addAction("android.intent.action.PTT.down");
        filter.addAction("android.intent.action.PTT.up");
        filter.addAction("android.intent.action.SOS.down");
        filter.addAction("android.intent.action.SOS.up");
        filter.addAction("android.intent.action.ptt.down");
        filter.addAction("android.intent.action.ptt.up");
        filter.addAction("android.intent.action.sos.down");
        filter.addAction("android.intent.action.sos.up");
    }

    @Override
    public boolean isManufacturerMatch() {
        return true;
    }

    @Override
    public boolean debounceEvents() {
        return true;
    }

    @Override
    public boolean hasOtherEvents() {
        return false;
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Logs the action, then the full intent with its extras, before dispatching.
        Debugger.i("GPBR", "Broadcast recieved: " + intent.getAction());
        Debugger.i("GPBR", KeyEventReceiver.intentToString(intent));

        if (pttListener != null) {
            final String action = intent.getAction();
            if (action != null) {
                // For example, android.intent.action.ptt.down matches this branch because
                // equalsIgnoreCase ignores case.
                if (action.equalsIgnoreCase("android.intent.action.PTT.down")) {
                    pttListener.onPttDown();
                } else if (action.equalsIgnoreCase("android.intent.action.PTT.up")) {
                    pttListener.onPttUp();
                } else if (action.equalsIgnoreCase("android.intent.action.SOS.down")) {
                    if (emergencyListener != null)
                        emergencyListener.onEmergencyDown();
                } else if (action.equalsIgnoreCase("android.intent.action.SOS.up")) {
                    if (emergencyListener != null)
                        emergencyListener.onEmergencyUp();
                }
            }
        }
    }
}
