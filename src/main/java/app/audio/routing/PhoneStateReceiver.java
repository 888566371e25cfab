/*
 * Watches phone call state broadcasts and maps each change to the inherited listener: off-hook
 * calls onLongPress, ringing calls onPress and idle calls onRelease. The state comes from
 * TelephonyManager, with the intent extra as a fallback. lastState suppresses repeated broadcasts
 * of the same state.
 */
package app.audio.routing;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;

import app.base.IntentReceiver;

import com.milalia.eptt.jcommon.Debugger;

public class PhoneStateReceiver extends IntentReceiver {

    /**
     * -1 marks that no state has been seen yet, so the first known state counts as a change.
     */
    public int lastState = -1;

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter("android.intent.action.PHONE_STATE");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent != null ? intent.getAction() : null;

        if ((action != null) && action.equals("android.intent.action.PHONE_STATE")) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            int state = -1;
            // Without a TelephonyManager, state stays -1 and the intent extra is used instead.
            if (tm != null) {
                state = tm.getCallState();
            }

            if (state < 0) {
                // The default is lastState, so a broadcast without the extra produces no change.
                state = intent.getIntExtra(TelephonyManager.EXTRA_STATE, lastState);
            }

            String incomingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);

            if (incomingNumber != null) {
                Debugger.s("PSR", "incomingNumber : " + incomingNumber);
            }

            // A state outside the three handled values is still saved to lastState, without
            // calling the listener.
            if (state != lastState) {

                Debugger.i("PSR", "CallStateChange: " + state);

                if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                    listener.onLongPress();
                } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                    listener.onPress();
                } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                    listener.onRelease();
                }
                lastState = state;
            }
        }
    }
}
