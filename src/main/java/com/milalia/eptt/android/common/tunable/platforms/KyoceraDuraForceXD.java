/*
 * Tunables for "kyocera.kyocera-e6790" that add nothing to Kyocera, but are a more specific key
 * than "kyocera" under longest-prefix lookup.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class KyoceraDuraForceXD extends Kyocera {

    public KyoceraDuraForceXD() {
        Debugger.e("PT", "Kyocera Dura Force XD Tunables");
    }

    public static String[] getSignature() {
        return new String[] {"kyocera.kyocera-e6790"};
    }
}
