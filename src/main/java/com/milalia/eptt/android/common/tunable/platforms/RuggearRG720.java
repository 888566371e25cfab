/*
 * Adds an emergency button for "ruggear.rg720" and "rg720.rg720", keys that outrank Ruggear's
 * "ruggear" and "rg720" under longest-prefix lookup.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class RuggearRG720 extends Ruggear {
    public RuggearRG720() {
        Debugger.i("PT", "Ruggear RG720 Tunables");
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[]{"ruggear.rg720", "rg720.rg720"};
    }
}
