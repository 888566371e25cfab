/*
 * Tunables for "samsung.sm-t377v" and "samsung.sm-t378v" that use STREAM_MUSIC and clear the
 * earpiece flag, leaving audioUsage as inherited.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;

import com.milalia.eptt.jcommon.Debugger;

public class SamsungTabE extends Samsung {
    public SamsungTabE() {
        Debugger.e("PT", "SamsungTabE Tunables");
        audioStream = AudioManager.STREAM_MUSIC;
        hasEarpiece = false;
    }

    public static String[] getSignature() {
        return new String[] { "samsung.sm-t377v", "samsung.sm-t378v" };
    }
}
