/*
 * Tunables for "samsung.sm-g889a" that add the purpose-built PTT flag and an emergency button
 * while keeping Samsung's audio settings.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class SamsungXCoverFieldPro extends Samsung {

    public SamsungXCoverFieldPro() {
        Debugger.e("PT", "Samsung XCover Field Pro Tunables");
        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[] { "samsung.sm-g889a" };
    }
}
