/*
 * Tunables that set the purpose-built PTT, emergency button and small-screen-with-keypad flags;
 * unlike HyteraPNC370, this class leaves hasTouchScreen unchanged.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class SiyataUR7 extends PlatformTunables {
    public SiyataUR7() {
        Debugger.e("PT", "SiyataUR7 Tunables");
        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;
        hasSmallScreenWithKeypad = true;;
    }

    public static String[] getSignature() {
        return new String[] { "FIXME.ur7_row" };
    }
}
