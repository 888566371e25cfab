/*
 * Forwards the installation-result code from a Telo390 installer broadcast to the integer listener
 * inherited from IntEventReceiver. The constructor registers the single result action, and
 * onReceive reads the result extra and passes it on unchanged.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.IntEventReceiver;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Telo390;

/**
 * Receives the result broadcast of an installation.
 */
public class TeloInstallerReceiver extends IntEventReceiver {

    /**
     * Assigned once in the constructor and returned as-is by getIntentFilter.
     */
    private IntentFilter intentFilter;

    private static final String INSTALLATION_RESULT_EXTRA =
            "com.rich.extra_INSTALLE_RRESULT_INTERFACE_SET_STATE";

    private static final String INSTALLATION_RESULT_ACTION =
            "com.rich.action_INSTALLER_APK_RESULT_INTERFACE_SET";

    public TeloInstallerReceiver() {
        super();
        intentFilter = new IntentFilter();
        intentFilter.addAction(INSTALLATION_RESULT_ACTION);
        intentFilter.setPriority(1000);
    }

    @Override
    public boolean isManufacturerMatch() {
        return PlatformTunablesHelper.tunables() instanceof Telo390;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();

        if (a != null && a.equals(INSTALLATION_RESULT_ACTION)) {
            if (listener != null) {
                // A broadcast without the extra yields 0, which the listener cannot tell apart
                // from a real result of 0. With no listener, the broadcast is dropped.
                listener.onValue(intent.getIntExtra(INSTALLATION_RESULT_EXTRA,
                        0));
            }
        }
    }
}
