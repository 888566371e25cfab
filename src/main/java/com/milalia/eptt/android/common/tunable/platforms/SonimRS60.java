/*
 * Sonim tunables for "britetia.rs60" that keep Sonim's defaults and add two silence frames between
 * beep and record.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class SonimRS60 extends Sonim {

    public SonimRS60() {
        Debugger.e("PT", "SonimRS60 Tunables");
        silenceFramesBetweenBeepAndRecord = 2;
    }

    public static String[] getSignature() {
        return new String[] { "britetia.rs60" };
    }
}
