/*
 * Holds small helpers: a table from MotionEvent action codes 0 to 12 to their constant names, an
 * API-level check, and a test for whether a call and an integer code count as interrupting.
 */
package app.ui.status;

import android.os.Build;

import app.audio.routing.CallItem;

import java.util.Map;

import kotlin.Pair;

public final class PermissionMessages {
    public static final Map<Integer, String> ACTION_NAMES = kotlin.collections.MapsKt.mapOf(new Pair(0, "ACTION_DOWN"), new Pair(1, "ACTION_UP"), new Pair(2, "ACTION_MOVE"), new Pair(3, "ACTION_CANCEL"), new Pair(4, "ACTION_OUTSIDE"), new Pair(5, "ACTION_POINTER_DOWN"), new Pair(6, "ACTION_POINTER_UP"), new Pair(7, "ACTION_HOVER_MOVE"), new Pair(8, "ACTION_SCROLL"), new Pair(9, "ACTION_HOVER_ENTER"), new Pair(10, "ACTION_HOVER_EXIT"), new Pair(11, "ACTION_BUTTON_PRESS"), new Pair(12, "ACTION_BUTTON_RELEASE"));

    public static final boolean isMapReplaceSupported() {
        // API level 24 corresponds to Android 7.0.
        return Build.VERSION.SDK_INT >= 24;
    }

    public static final boolean isInterruptingAction(CallItem isInterruptingAction, int i) {
        // && binds tighter than ||, so i of 0, 3 or 4 returns true even for a null call; otherwise
        // the call must be both locally held and mobile originated.
        return isInterruptingAction != null && isInterruptingAction.isLocalHeld() && isInterruptingAction.isMobileOriginated() || i == 3 || i == 4 || i == 0;
    }
}
