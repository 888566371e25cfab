/*
 * Kyocera tunables for four signatures (e6910 and three e692x variants) that add the purpose-built
 * PTT flag and an emergency button to Kyocera's zero silence frames.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class KyoceraDuraForcePro2 extends Kyocera {

    public KyoceraDuraForcePro2() {
        Debugger.e("PT", "Kyocera Dura Force Pro 2 Tunables");
        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[] { "kyocera.e6910", "kyocera.kyocera-e6920",
                "kyocera.e6920", "kyocera.e6921" };
    }
}
