/*
 * Starts the service through its key-store check on the boot-completed broadcast when
 * ESChatService.canStartApp allows it, and logs why when it does not. Any other action is only
 * logged.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.call.event.LogObserver;
import app.audio.routing.CoreServiceManager;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        CoreServiceManager.applyDebugTag(context);

        // A null intent yields a null action, so nothing is started.
        String action = intent != null ? intent.getAction() : null;
        if (intent != null) Log.i(LogObserver.TAG, new StringBuilder("BootReceiver: onReceive, action=").append(intent.getAction()).toString());
        if (action != null && action.equals(Intent.ACTION_BOOT_COMPLETED)) {
            if (ESChatService.canStartApp(context)) {
                Log.i(LogObserver.TAG, new StringBuilder("BootReceiver: Power on start enabled: ").append(Build.VERSION.SDK_INT).toString());
                // The true flag marks a boot-time start, where AlarmReceiver passes false.
                ESChatService.checkKeyStoreAndStart(context, true);
            }
            else {
                Log.i(LogObserver.TAG, "BootReceiver: Power on start disabled or no config or already started by app layer");
            }
        }
    }
}
