/*
 * Cat tunables for "cat.s42" that add the purpose-built PTT flag; under longest-prefix lookup this
 * key beats the shorter "cat".
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class CatS42 extends Cat {

    public CatS42() {
        Debugger.e("PT", "CatS42 Tunables");
        isPurposeBuiltPttDevice = true;
    }

    public static String[] getSignature() {
        return new String[] { "cat.s42" };
    }
}
