/*
 * Sets base-class tunables for a purpose-built device with an emergency button: music-stream
 * playback, two silent frames before recording, mic source 7 and no earpiece. It also ignores the
 * wired headset and turns on absolute volume control.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class TeloM5 extends PlatformTunables {

    public TeloM5() {
        Debugger.e("PT", "TeloM5 Tunables");

        minPlayoutBufferBeep = 0;

        audioStream = AudioManager.STREAM_MUSIC;

        silenceFramesBetweenBeepAndRecord = 2;

        micSource = 7; // voice_communication audio source

        ignoreWiredHeadset = true;

        hasEarpiece = false;

        hasAbsoluteVolumeControl = true;

        recentsMax = 50;

        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;
    }

    /**
     * One signature string for this device.
     */
    public static String[] getSignature() {
        return new String[]{"tokie.telo_m5"};
    }
}
