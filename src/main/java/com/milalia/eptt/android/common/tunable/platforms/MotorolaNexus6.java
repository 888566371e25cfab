/*
 * Tunables for "nexus 6" under both the "motorola." and "motorola solutions." prefixes, inheriting
 * Motorola unchanged.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class MotorolaNexus6 extends Motorola {

    public MotorolaNexus6() {
        Debugger.e("PT", "MotorolaNexus6 Tunables");
    }

    public static String[] getSignature() {
        return new String[]{"motorola.nexus 6", "motorola solutions.nexus 6"};
    }
}
