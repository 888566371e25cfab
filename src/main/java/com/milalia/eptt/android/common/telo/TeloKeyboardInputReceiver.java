/*
 * Passes the number typed on the Telo390 input screen to the text listener inherited from
 * TextEventReceiver. onReceive accepts only the input-finished action and hands the number extra
 * to the listener as-is.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.base.TextEventReceiver;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Telo390;
import com.milalia.eptt.jcommon.Debugger;

public class TeloKeyboardInputReceiver extends TextEventReceiver {

    private static final String TAG = "TKIR";

    private IntentFilter intentFilter;

    private static final String PKGNAME = "pkgname";
    private static final String ACTION_INPUT_FINISHED = "com.android.action.INPUT_FINISHED";

    private static final String INPUT_NUMBER_EXTRA = "com.android.extra.INPUT_NUMBER";

    public TeloKeyboardInputReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_INPUT_FINISHED);
        intentFilter.setPriority(1000);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return PlatformTunablesHelper.tunables() instanceof Telo390;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();
        String p = intent.getStringExtra(PKGNAME);
        Debugger.i(TAG, "onReceive: a=" + a + ", p=" + p);

        // A broadcast with no package extra is accepted, as is one that names this app. One that
        // names any other package is ignored.
        if (a != null && a.equals(ACTION_INPUT_FINISHED)
                && (p == null || p.equals(context.getPackageName()))) {
            // The number extra is null if the sender omitted it, and it is forwarded without a
            // check.
            String number = intent.getStringExtra(INPUT_NUMBER_EXTRA);
            if (listener != null) {
                listener.onText(number);
            }
        }
    }

}
