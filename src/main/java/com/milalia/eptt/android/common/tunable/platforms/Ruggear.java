/*
 * Base tunables for the "ruggear" and "rg720" signatures, changing no PlatformTunables value;
 * RuggearRG720 extends it with more specific keys.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Ruggear extends PlatformTunables {
    public Ruggear() {
        Debugger.e("PT", "Ruggear Tunables");
    }

    public static String[] getSignature() {
        return new String[]{"ruggear", "rg720"};
    }
}
