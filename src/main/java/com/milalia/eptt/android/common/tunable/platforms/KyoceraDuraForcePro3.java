/*
 * Tunables for "kyocera.e7110", setting the same two flags as KyoceraDuraForcePro2 on top of
 * Kyocera's zero silence frames between beep and record.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class KyoceraDuraForcePro3 extends Kyocera {

    public KyoceraDuraForcePro3() {
        Debugger.e("PT", "Kyocera Dura Force Pro 3 Tunables");
        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[] { "kyocera.e7110" };
    }
}
