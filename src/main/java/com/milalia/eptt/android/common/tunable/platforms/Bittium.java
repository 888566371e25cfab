/*
 * Tunables for the single signature "bittium"; the constructor assigns no field, so every value
 * stays as the PlatformTunables constructor leaves it.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Bittium extends PlatformTunables {
    public Bittium() {
        Debugger.e("PT", "Bittium Tunables");
    }

    public static String[] getSignature() {
        return new String[]{ "bittium" };
    }
}
