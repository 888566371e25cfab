/*
 * Sets base-class tunables for one device: playback on the music stream, zero for the beep playout
 * buffer and for the beep-to-record silence, mic source 7, audio mode kept in communication, a
 * recents cap of 50, and the headless, LED and no-start flags.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Telo390 extends PlatformTunables {

    public Telo390() {
        Debugger.e("PT", "Telo390 Tunables");

        minPlayoutBufferBeep = 0;

        audioStream = AudioManager.STREAM_MUSIC;

        silenceFramesBetweenBeepAndRecord = 0;

        micSource = 7; // voice_communication audio source
        audioModeAlwaysInCommunication = true;

        recentsMax = 50;

        hasNoWayToStartApp = true;

        isHeadless = true;

        hasLed = true;
    }

    public static String[] getSignature() {
        return new String[]{"telo_te390.telo_te390"};
    }
}
