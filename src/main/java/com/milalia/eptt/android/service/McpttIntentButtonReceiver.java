/*
 * Converts critical-communication PTT and SOS key broadcasts into the app's own local broadcasts.
 * Each intent's KeyEvent extra is reduced to its action, and the intent is logged through
 * Debugger, or through android Log when Debugger has no instance yet. While ESChatService is not
 * running, only a PTT key release has an effect, and it starts the UI activity. While it runs, the
 * down and up edges of PTT and SOS each become a separate LocalBroadcastManager intent, and any
 * other action is logged as unknown.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.base.KeyEventReceiver;
import app.call.event.LogObserver;
import app.audio.routing.CoreServiceManager;

import com.milalia.eptt.jcommon.Debugger;

public class McpttIntentButtonReceiver extends BroadcastReceiver {
    private static final String TAG = "MIBR";

    private static final String INTENT_ACTION_PTT = "com.mcx.intent.action.CRITICAL_COMMUNICATION_CONTROL_KEY";
    private static final String INTENT_ACTION_SOS = "com.mcx.intent.action.CRITICAL_COMMUNICATION_SOS_KEY";

    /**
     * Yields -1 when the intent carries no KeyEvent; -1 equals neither ACTION_DOWN (0) nor
     * ACTION_UP (1), so the switches below send nothing for such intents.
     */
    private int getKeyEvent(final Intent intent) {
        KeyEvent k = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
        return k != null ? k.getAction() : -1;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action;
        int keyEvent;

        if (intent == null || intent.getAction() == null) {
            return;
        }
        // Before Debugger exists, the debug tag is applied and the line goes to LogObserver.TAG
        // with this receiver's tag prefixed; afterwards the full intent dump is also logged.
        if (Debugger.getInstance() == null) {
            CoreServiceManager.applyDebugTag(context);
            Log.i(LogObserver.TAG, TAG + " Broadcast received: " + intent.getAction());
        } else {
            Debugger.i(TAG, "Broadcast received: " + intent.getAction());
            Debugger.i(TAG, KeyEventReceiver.intentToString(intent));
        }

        action = intent.getAction();
        keyEvent = getKeyEvent(intent);

        if (!ESChatService.isRunning(context)) {
            // service not running: a PTT key release only starts the UI
            if (action == null) {
                // continue
            } else if (action.equals(INTENT_ACTION_PTT)) {
                if (keyEvent == KeyEvent.ACTION_UP) {
                    ESChatService.startUiActivity(context);
                }
            }
            // Returning here means local PTT and SOS broadcasts are only sent while the service
            // runs.
            return;
        }

        switch (action) {
            case INTENT_ACTION_PTT:
                // Key actions other than down and up, including the -1 for a missing KeyEvent,
                // fall through without a broadcast.
                switch (keyEvent) {
                    case KeyEvent.ACTION_DOWN:
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.milalia.eptt.android.local.PTT.down"));
                        break;

                    case KeyEvent.ACTION_UP:
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.milalia.eptt.android.local.PTT.up"));
                        break;
                }
                break;

            case INTENT_ACTION_SOS:
                switch (keyEvent) {
                    case KeyEvent.ACTION_DOWN:
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.milalia.eptt.android.local.SOS.down"));
                        break;

                    case KeyEvent.ACTION_UP:
                        LocalBroadcastManager.getInstance(context).sendBroadcast(
                                new Intent("com.milalia.eptt.android.local.SOS.up"));
                        break;
                }
                break;

            // Only reached while the service runs; with the service stopped, unknown actions are
            // ignored silently above.
            default:
                Debugger.w(TAG, "Unknown intent received: " + intent.getAction());
                break;
        }
    }
}
