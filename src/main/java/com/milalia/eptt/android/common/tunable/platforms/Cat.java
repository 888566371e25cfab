/*
 * Base tunables for the "cat" and "bullittgrouplimited" signatures; it assigns no field, and
 * CatS42 and CatS48C extend it.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Cat extends PlatformTunables {
    public Cat() {
        Debugger.e("PT", "Cat Tunables");
    }

    public static String[] getSignature() {
        return new String[]{"cat", "bullittgrouplimited"};
    }
}
