/*
 * Tunables for the "unknown.pnc 370" signature that mark a small screen with keypad and clear the
 * touch-screen flag, leaving other values inherited.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class HyteraPNC370 extends PlatformTunables {

    public HyteraPNC370() {
        Debugger.e("PT", "Hytera PNC370 Tunables");

        hasSmallScreenWithKeypad = true;
        hasTouchScreen = false;
    }

    public static String[] getSignature() {
        return new String[] { "unknown.pnc 370" };
    }
}
