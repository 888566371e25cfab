/*
 * Starts the UI activity when a hardware PTT key is released while ESChatService is not running.
 * The key release is recognized from either a vendor PTT key-up action or a Knox hard-key report
 * or press. The Knox intents must carry the PTT key code and the key-up report type. Any other
 * broadcast, and every broadcast while the service runs, is ignored after logging.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import app.call.event.LogObserver;
import app.audio.routing.CoreServiceManager;

import com.milalia.eptt.jcommon.Debugger;

public class StartupButtonReceiver extends BroadcastReceiver {
    private static final String TAG = "SSBR";

    private static final String INTENT_ACTION_PTT_KEY_UP =
            "com.sonim.intent.action.PTT_KEY_UP";

    private static final String INTENT_ACTION_SAMSUNG1 =
            "com.samsung.android.knox.intent.action.HARD_KEY_REPORT";

    private static final String INTENT_ACTION_SAMSUNG2 =
            "com.samsung.android.knox.intent.action.HARD_KEY_PRESS";

    private static final String EXTRA_KEY_CODE =
            "com.samsung.android.knox.intent.extra.KEY_CODE";

    private static final String EXTRA_REPORT_TYPE =
            "com.samsung.android.knox.intent.extra.KEY_REPORT_TYPE";
    // report type of a key release
    private static final int KEY_ACTION_UP = 2;

    /**
     * Compared with the Knox KEY_CODE extra; a missing extra reads as 0 and never matches.
     */
    private static final int KEYCODE_PTT = 1015;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs before the intent is checked, so even a null intent applies the debug tag.
        CoreServiceManager.applyDebugTag(context);

        String action = intent != null ? intent.getAction() : null;
        if (Debugger.getInstance() == null) {
            Log.i(LogObserver.TAG, TAG + " Broadcast received: " + action);
        } else {
            Debugger.i(TAG, "Broadcast received: " + action);
        }

        if (ESChatService.isRunning(context)) {
            // only handled while the service is not yet running
            return;
        }

        // All action checks ignore case. Because && binds tighter than ||, the key-code and
        // report-type checks apply only to the two Knox actions, and the vendor key-up action
        // starts the UI with no extras.
        if (action != null) {
            // PTT key released
            if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP) ||

                    // Knox hard key report of the PTT key being released
                    (action.equalsIgnoreCase(INTENT_ACTION_SAMSUNG1)
                            || action.equalsIgnoreCase(INTENT_ACTION_SAMSUNG2))
                            && (intent.getIntExtra(EXTRA_KEY_CODE, 0) == KEYCODE_PTT)
                            && (intent.getIntExtra(EXTRA_REPORT_TYPE, 0) == KEY_ACTION_UP))
                ESChatService.startUiActivity(context);
        }
    }
}
