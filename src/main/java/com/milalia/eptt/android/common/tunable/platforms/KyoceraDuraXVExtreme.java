/*
 * Kyocera tunables for "kyocera.e4810" and "kyocera.vzw_e4810" that set the purpose-built PTT flag
 * but, unlike the Dura Force Pro classes, no emergency button.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class KyoceraDuraXVExtreme extends Kyocera {

    public KyoceraDuraXVExtreme() {
        Debugger.e("PT", "Kyocera Dura XV Extreme Tunables");
        isPurposeBuiltPttDevice = true;
    }

    public static String[] getSignature() {
        return new String[] {"kyocera.e4810", "kyocera.vzw_e4810"};
    }
}
