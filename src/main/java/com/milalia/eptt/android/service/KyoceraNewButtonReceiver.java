/*
 * Turns hardware-key broadcasts for the PTT, SOS and camera keys into app-local PTT and SOS
 * down/up broadcasts sent through LocalBroadcastManager. When the service is not running, only a
 * PTT key release has an effect, which is to launch the UI activity; everything else is dropped.
 * assignKeys broadcasts a request naming this package as the owner of those three keys.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import app.base.KeyEventReceiver;
import app.call.event.LogObserver;
import app.audio.routing.CoreServiceManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.milalia.eptt.jcommon.Debugger;

public class KyoceraNewButtonReceiver extends BroadcastReceiver {

    private static final String TAG = "KNBR";
    private static final String INTENT_ACTION_PTT_KEY = "com.kyocera.intent.action.PTT_BUTTON";
    private static final String INTENT_ACTION_SOS_KEY = "com.kyocera.intent.action.SOS_BUTTON";
    private static final String INTENT_ACTION_CAMERA_KEY = "com.kyocera.intent.EXTEND_ACTION_CAMERAKEYEVENT";

    /**
     * The request is only broadcast; no reply or confirmation is handled here.
     */
    public static void assignKeys(Context myContext) {
        Intent i_Assignkey = new Intent("com.kyocera.intent.action.assignkey");

        i_Assignkey.putExtra("android.intent.extra.PACKAGE_NAME", myContext.getPackageName());
        i_Assignkey.putExtra("assignKeyPtt", "Kyocera");
        i_Assignkey.putExtra("assignKeyCamera", "Kyocera");
        i_Assignkey.putExtra("assignKeySos", "Kyocera");
        myContext.sendBroadcast(i_Assignkey);
    }

    /**
     * Returns -1 when EXTRA_KEY_EVENT is missing. That value matches neither ACTION_DOWN nor
     * ACTION_UP, so such intents send nothing.
     */
    private int getKeyEvent(Intent intent) {
        KeyEvent keyEvent = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        return (keyEvent != null) ? keyEvent.getAction() : -1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (intent == null || intent.getAction() == null) {
            return;
        }

        // With no Debugger instance, the debug tag is applied and the platform Log is used;
        // otherwise Debugger logs both the action and the full intent.
        if (Debugger.getInstance() == null) {
            CoreServiceManager.applyDebugTag(context);
            Log.i(LogObserver.TAG, new StringBuilder("KNBR Broadcast received: ").append(intent.getAction()).toString());
        } else {
            Debugger.i(TAG, new StringBuilder("Broadcast received: ").append(intent.getAction()).toString());
            Debugger.i(TAG, KeyEventReceiver.intentToString(intent));
        }

        String action = intent.getAction();
        int eventType = getKeyEvent(intent);

        // For example, a PTT release while the service is stopped only starts the UI; the PTT
        // press and all SOS and camera keys are ignored.
        if (!ESChatService.isRunning(context)) {
            if (action != null && action.equals(INTENT_ACTION_PTT_KEY) && (eventType == KeyEvent.ACTION_UP)) {
                ESChatService.startUiActivity(context);
            }
            return;
        }

        // action cannot be null here because of the check at the top, so the String switch cannot
        // throw.
        switch (action) {
            case INTENT_ACTION_SOS_KEY:
            // The camera key acts as a second SOS key and shares its down and up broadcasts.
            case INTENT_ACTION_CAMERA_KEY:
                switch (eventType) {
                    case KeyEvent.ACTION_DOWN:
                        // SOS
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.milalia.eptt.android.local.SOS.down"));
                        break;
                    case KeyEvent.ACTION_UP:
                        // SOS
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.milalia.eptt.android.local.SOS.up"));
                        break;
                }
                break;
            case INTENT_ACTION_PTT_KEY:
                switch (eventType) {
                    case KeyEvent.ACTION_DOWN:
                        // PTT
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.milalia.eptt.android.local.PTT.down"));
                        break;
                    case KeyEvent.ACTION_UP:
                        // PTT
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.milalia.eptt.android.local.PTT.up"));
                        break;
                }
                break;
            // Unknown actions are only logged, with no broadcast sent.
            default:
                Debugger.w(TAG, new StringBuilder("Unknown intent received: ").append(intent.getAction()).toString());
        }
    }
}
