/*
 * Restarts the service after this app is upgraded by calling ESChatService.checkKeyStoreAndStart
 * with false. MY_PACKAGE_REPLACED qualifies directly. The generic PACKAGE_REPLACED qualifies only
 * when its data string contains this app's package name. Every broadcast is logged with the SDK
 * level and action first.
 */
package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import app.call.event.LogObserver;
import app.audio.routing.CoreServiceManager;

public class UpgradeReceiver extends BroadcastReceiver {
    @TargetApi(26)
    @Override
    public void onReceive(Context context, Intent intent) {
        CoreServiceManager.applyDebugTag(context);

        String action = intent != null ? intent.getAction() : null;
        Log.i(LogObserver.TAG, "UpgradeReceiver: onReceive: " +
                Build.VERSION.SDK_INT + ", " + action);

        // The PACKAGE_REPLACED data is a package: URI, matched here by substring against the
        // application's package name.
        if (action != null && (action.equals(Intent.ACTION_MY_PACKAGE_REPLACED) ||
                (action.equals(Intent.ACTION_PACKAGE_REPLACED) &&
                        intent.getDataString() != null &&
                        intent.getDataString().contains(
                                context.getApplicationContext().getPackageName()
                        )
                )
        )) {
            Log.i(LogObserver.TAG, "UpgradeReceiver: onReceive: " + Build.VERSION.SDK_INT);

            ESChatService.checkKeyStoreAndStart(context, false);
        }
    }
}
