/*
 * Tunables for the "tm-7.tm-7" and "inrico.inricotm-7" signatures, setting the same fields as
 * InricoT320 plus audioUsage USAGE_MEDIA, which pairs with the STREAM_MUSIC stream set here.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioAttributes;
import android.media.AudioManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class InricoTm7 extends PlatformTunables {
    public InricoTm7() {
        Debugger.e("PT", "Inrico TM7 Tunables");
        audioStream = AudioManager.STREAM_MUSIC;
        audioUsage = AudioAttributes.USAGE_MEDIA;
        hasEarpiece = false;
        recentsMax = 50;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[] { "tm-7.tm-7", "inrico.inricotm-7" };
    }
}
