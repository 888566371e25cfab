/*
 * Handles the core alarm broadcast by letting the shared static AlarmTimers process expired
 * timers, then restarting the service through its key-store check if ESChatService was not
 * running. Timer processing happens only after setUtil has supplied an AlarmTimers instance.
 */
package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.call.event.AlarmTimers;
import app.call.event.LogObserver;
import app.audio.routing.CoreServiceManager;

public class AlarmReceiver extends BroadcastReceiver {
    /**
     * Stays null until setUtil is called. Until then onReceive skips timer processing but can
     * still start the service.
     */
    public static AlarmTimers util;

    public static void setUtil(AlarmTimers util_) {
        util = util_;
    }

    @TargetApi(Build.VERSION_CODES.O)
    @Override
    public void onReceive(Context context, Intent intent) {
        // This is sampled before the timers are processed, so the restart decision reflects the
        // service state when the broadcast arrived.
        boolean isRunning = ESChatService.isRunning(context);
        Log.w("AlarmReceiver", "onReceive: " + context + ", " + isRunning);
        if (intent != null && intent.getAction() != null && intent.getAction().equals("com.milalia.eptt.android.common.core.ALARM")) {
            if (util != null) util.processExpired();
            if (!isRunning) {
                CoreServiceManager.applyDebugTag(context);
                Log.w(LogObserver.TAG, new StringBuilder("ESChatManager not running. Start it: ").append(Build.VERSION.SDK_INT).toString());
                ESChatService.checkKeyStoreAndStart(context, false);
            }
        }
    }
}
