/*
 * Tunables shared by two signatures that set the audio stream to STREAM_MUSIC with USAGE_MEDIA,
 * use zero silence frames between beep and record, cap recents at 50, stop the player at record
 * start and mark an emergency button.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioAttributes;
import android.media.AudioManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class BoxChipS900A extends PlatformTunables {

    public BoxChipS900A() {
        Debugger.e("PT", "BoxChip S900A Tunables");

        audioStream = AudioManager.STREAM_MUSIC;
        audioUsage = AudioAttributes.USAGE_MEDIA;
        silenceFramesBetweenBeepAndRecord = 0;
        recentsMax = 50;
        playerAlwaysRunning = false;
        hasDedicatedEmergencyButton = true;
        stopPlayerAtRecordStart = true;
    }

    /**
     * The second key uses an underscore, so it is not a prefix of the hyphenated impulse-wireless
     * keys in ImpulseWireless.
     */
    public static String[] getSignature() {
        return new String[] { "s900a_plus.s900a_plus",
                "impulse_wireless.mcp5" };
    }
}
