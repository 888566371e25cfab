/*
 * Tunables for two T320 signatures: STREAM_MUSIC output, no earpiece, recents capped at 50 and an
 * emergency button. Unlike InricoTm7, it leaves audioUsage as PlatformTunables sets it.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class InricoT320 extends PlatformTunables {

    public InricoT320() {
        Debugger.e("PT", "Inrico T320 Tunables");
        audioStream = AudioManager.STREAM_MUSIC;
        hasEarpiece = false;
        recentsMax = 50;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[] { "v.photo.t320", "inrico.t320" };
    }
}
