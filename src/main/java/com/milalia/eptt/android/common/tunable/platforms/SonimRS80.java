/*
 * Sonim tunables for "britetia.rs80" with two silence frames between beep and record.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class SonimRS80 extends Sonim {
    public SonimRS80() {
        Debugger.e("PT", "SonimRS80 Tunables");
        silenceFramesBetweenBeepAndRecord = 2;
        // This runs after Sonim's constructor, so this false replaces the true that Sonim sets.
        isPurposeBuiltPttDevice = false;
    }

    public static String[] getSignature() {
        return new String[] { "britetia.rs80" };
    }
}
