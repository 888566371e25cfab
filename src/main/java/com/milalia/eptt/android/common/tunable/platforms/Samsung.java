/*
 * Base tunables for any "samsung" signature, leaving the PlatformTunables values as they are;
 * Samsung model classes override fields in their own constructors.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Samsung extends PlatformTunables {
    // Placeholder for any samsung-wide tunables

    public Samsung() {
        Debugger.e("PT", "Samsung Tunables");
    }

    public static String[] getSignature() {
        return new String[] { "samsung" };
    }
}
