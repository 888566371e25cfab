/*
 * Switches the scanner input plugin of Zebra's DataWedge on or off by sending a broadcast intent.
 * Both methods act only when the platform tunables object is a Zebra instance, and they do nothing
 * when the context is null. Each sends the same action and differs only in the value of the
 * parameter extra.
 */
package com.milalia.eptt.android.common.zebra;

import android.content.Context;
import android.content.Intent;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Zebra;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Helper class to enable/disable Zebra's integrated barcode reader
 */
public class ZebraScanner {
    private static final String TAG = "ZS";

    private static final String ACTION_ENABLE_SCANNER = "com.symbol.datawedge.api.ACTION_SCANNERINPUTPLUGIN";
    private static final String EXTRA_ENABLE_DISABLE_TOGGLE = "com.symbol.datawedge.api.EXTRA_PARAMETER";
    private static final String VALUE_ENABLE_SCANNING = "ENABLE_PLUGIN";
    /**
     * Same action string as ACTION_ENABLE_SCANNER; only the EXTRA_PARAMETER value tells enable
     * from disable.
     */
    private static final String ACTION_DISABLE_SCANNER = "com.symbol.datawedge.api.ACTION_SCANNERINPUTPLUGIN";
    private static final String VALUE_DISABLE_SCANNING = "DISABLE_PLUGIN";

    public static void enable(Context context) {
        // The platform check comes first, so on other platforms a null context is never looked at.
        if (PlatformTunablesHelper.tunables() instanceof Zebra) {
            if (context == null) return;

            Debugger.i(TAG, "enable scanner");

            Intent intent = new Intent();
            intent.setAction(ACTION_ENABLE_SCANNER);
            intent.putExtra(EXTRA_ENABLE_DISABLE_TOGGLE, VALUE_ENABLE_SCANNING);
            context.sendBroadcast(intent);
        }
    }

    public static void disable(Context context) {
        if (PlatformTunablesHelper.tunables() instanceof Zebra) {
            if (context == null) return;

            Debugger.i(TAG, "disable scanner");

            Intent intent = new Intent();
            intent.setAction(ACTION_DISABLE_SCANNER);
            intent.putExtra(EXTRA_ENABLE_DISABLE_TOGGLE, VALUE_DISABLE_SCANNING);
            context.sendBroadcast(intent);
        }
    }
}
