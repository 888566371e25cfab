/*
 * Sonim tunables for "britetia.xp8800" with an emergency button, the multi-mic source flag and two
 * silence frames between beep and record; hasEndKey stays false.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class SonimXP8 extends Sonim {

    public SonimXP8() {
        Debugger.e("PT", "SonimXP8 Tunables");

        hasDedicatedEmergencyButton = true;
        hasMutliMicSource = true;
        silenceFramesBetweenBeepAndRecord = 2;
    }

    public static String[] getSignature() {
        return new String[] { "britetia.xp8800" };
    }
}
