/*
 * Tunables for "cat.s48c" that inherit Cat unchanged: the Cat constructor runs first, then this
 * one, which assigns no field.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class CatS48C extends Cat {

    public CatS48C() {
        Debugger.e("PT", "CatS48C Tunables");
    }

    public static String[] getSignature() {
        return new String[] { "cat.s48c" };
    }
}
