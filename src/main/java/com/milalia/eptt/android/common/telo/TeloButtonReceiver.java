/*
 * Maps Telo390 hardware-button broadcasts onto the listeners inherited from KeyEventReceiver. The
 * constructor puts every handled action into one filter. onReceive then checks the action against
 * each listener group in turn, and because the action strings are distinct, one broadcast reaches
 * at most one callback. PTT, SOS and volume broadcasts are accepted from any sender, while the
 * accept, double-click and back keys count only when the intent's package extra names this app.
 * Any listener may be null, in which case its group is skipped.
 */
package com.milalia.eptt.android.common.telo;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.audio.routing.OtherEventListener;
import app.base.KeyEventReceiver;

import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.Telo390;
import com.milalia.eptt.jcommon.Debugger;

public class TeloButtonReceiver extends KeyEventReceiver {

    private static final String TAG = "TLBR";

    private final IntentFilter intentFilter;

    /**
     * Names the extra that carries the package a key broadcast is addressed to. It is logged for
     * every action but is checked only for the last three actions.
     */
    private static final String PKGNAME = "pkgname";

    private static final String ACTION_PTT_DOWN = "android.intent.action.PTT.down";
    private static final String ACTION_PTT_UP = "android.intent.action.PTT.up";

    private static final String ACTION_SOS_DOWN = "android.intent.action.SOS.keydown";
    private static final String ACTION_SOS_UP = "android.intent.action.SOS.keyup";

    // volume buttons
    private static final String ACTION_VOLUME_UP = "com.android.action.KEYCODE_VOLUME_UP";
    private static final String ACTION_VOLUME_DOWN = "com.android.action.KEYCODE_VOLUME_DOWN";

    // sure key acts as accept
    private static final String ACTION_ACCEPT = "com.android.action.KEYCODE_SURE";
    private static final String ACTION_DOUBLE_CLICK = "com.android.action.KEYCODE_DOUBLE_SURE";
    private static final String ACTION_BACK = "com.android.action.KEYCODE_BACK";

    public TeloButtonReceiver() {

        intentFilter = new IntentFilter();

        // emergency and ptt keys
        intentFilter.addAction(ACTION_PTT_DOWN);
        intentFilter.addAction(ACTION_PTT_UP);
        intentFilter.addAction(ACTION_SOS_DOWN);
        intentFilter.addAction(ACTION_SOS_UP);

        // volume keys
        intentFilter.addAction(ACTION_VOLUME_UP);
        intentFilter.addAction(ACTION_VOLUME_DOWN);

        intentFilter.addAction(ACTION_ACCEPT);
        intentFilter.addAction(ACTION_DOUBLE_CLICK);
        intentFilter.addAction(ACTION_BACK);

        // priority 1000 is high
        intentFilter.setPriority(1000);
    }

    @Override
    public boolean hasEmergencyButton() {
        return true;
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasOtherEvents() {
        return true;
    }

    @Override
    public boolean debounceEvents() {
        return true;
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        // Matches the same platform as the other Telo390 receivers in this package.
        return PlatformTunablesHelper.tunables() instanceof Telo390;
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String a = intent.getAction();
        // The package extra is read before the null check so that it can be logged, and it may be
        // null.
        String p = intent.getStringExtra(PKGNAME);
        Debugger.i(TAG, "onReceive: a=" + a + ", p=" + p);
        // A null action matches nothing, so returning early also avoids calling equals on null.
        if (a == null) {
            return;
        }
        if (pttListener != null) {
            if (a.equals(ACTION_PTT_DOWN)) {
                pttListener.onPttDown();
            } else if (a.equals(ACTION_PTT_UP)) {
                pttListener.onPttUp();
            }
        }

        // in the if expression here we check whether there's a listener attached
        if (emergencyListener != null) {
            if (a.equals(ACTION_SOS_DOWN)) {
                emergencyListener.onEmergencyDown();
            } else if (a.equals(ACTION_SOS_UP)) {
                emergencyListener.onEmergencyUp();
            }
        }

        if (otherEventListener != null) {
            // Volume keys reach the generic listener as the numeric codes 8 and 9. The cast
            // assumes the inherited field holds an OtherEventListener.
            if (a.equals(ACTION_VOLUME_UP)) {
                ((OtherEventListener) otherEventListener).handleOtherEvent(8);
            } else if (a.equals(ACTION_VOLUME_DOWN)) {
                ((OtherEventListener) otherEventListener).handleOtherEvent(9);
            }
        }

        // Calling equals on our own package name keeps a missing extra from throwing, because a
        // null p simply fails the test. These three keys are therefore dropped unless the
        // broadcast is addressed to this app. Codes 5, 6 and 7 are passed through unchanged.
        if (context.getPackageName().equals(p) && otherEventListener != null) {
            if (a.equals(ACTION_ACCEPT)) {
                ((OtherEventListener) otherEventListener).handleOtherEvent(5);
            } else if (a.equals(ACTION_DOUBLE_CLICK)) {
                ((OtherEventListener) otherEventListener).handleOtherEvent(6);
            } else if (a.equals(ACTION_BACK)) {
                ((OtherEventListener) otherEventListener).handleOtherEvent(7);
            }
        }
    }
}
