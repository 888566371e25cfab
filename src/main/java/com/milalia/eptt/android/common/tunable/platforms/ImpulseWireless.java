/*
 * Tunables for five signatures under the "impulse." and "impulse-wireless." prefixes, using
 * STREAM_MUSIC with USAGE_MEDIA, with no earpiece and a dedicated emergency button.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioAttributes;
import android.media.AudioManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class ImpulseWireless extends PlatformTunables {
    public ImpulseWireless() {
        Debugger.e("PT", "Impulse Wireless Tunables");
        audioStream = AudioManager.STREAM_MUSIC;
        audioUsage = AudioAttributes.USAGE_MEDIA;
        hasEarpiece = false;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        // "impulse.impulse" is not a prefix of the other "impulse." keys, so each model key is
        // listed on its own to be matched.
        return new String[] {
                "impulse.impulse",
                "impulse.vm2",
                "impulse-wireless.vm2",
                "impulse.mph3",
                "impulse-wireless.mph3"
        };
    }
}
