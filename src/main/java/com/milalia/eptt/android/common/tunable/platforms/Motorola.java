/*
 * Base tunables for the "motorola" and "motorola solutions" signatures, leaving every
 * PlatformTunables value unchanged. "motorola" also prefixes "motorola solutions", so
 * longest-prefix lookup picks the longer key.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Motorola extends PlatformTunables {
    // Placeholder for any motorola-wide tunables

    public Motorola() {
        Debugger.e("PT", "Motorola Tunables");
    }

    public static String[] getSignature() {
        return new String[]{"motorola", "motorola solutions"};
    }
}
