/*
 * Base tunables for any "kyocera" signature, setting zero silence frames between beep and record;
 * Kyocera model classes inherit that value unless they reset it.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Kyocera extends PlatformTunables {
    public Kyocera() {
        Debugger.e("PT", "Kyocera Tunables");
        silenceFramesBetweenBeepAndRecord = 0;
    }

    public static String[] getSignature() {
        return new String[]{"kyocera"};
    }
}
