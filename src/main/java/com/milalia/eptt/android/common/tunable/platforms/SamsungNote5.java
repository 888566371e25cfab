/*
 * Tunables for "samsung.sm-n920v", setting 8 post-beep silence frames and 12 silence frames
 * between beep and record on top of Samsung.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class SamsungNote5 extends Samsung {

    public SamsungNote5() {
        Debugger.e("PT", "SamsungNote5 Tunables");
        postBeepSilenceFrames = 8;
        silenceFramesBetweenBeepAndRecord = 12;
    }

    public static String[] getSignature() {
        return new String[] { "samsung.sm-n920v" };
    }
}
