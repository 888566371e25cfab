/*
 * Tunables for "samsung.sm-g715", setting the same two flags as SamsungXCoverFieldPro, plus
 * STREAM_MUSIC with USAGE_MEDIA and zero silence frames between beep and record.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioAttributes;
import android.media.AudioManager;

import com.milalia.eptt.jcommon.Debugger;

public class SamsungXCoverPro extends Samsung {
    public SamsungXCoverPro() {
        Debugger.e("PT", "Samsung XCover Pro Tunables");
        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;

        audioStream = AudioManager.STREAM_MUSIC;
        audioUsage = AudioAttributes.USAGE_MEDIA;

        silenceFramesBetweenBeepAndRecord = 0;

    }

    public static String[] getSignature() {
        return new String[] { "samsung.sm-g715" };
    }
}
