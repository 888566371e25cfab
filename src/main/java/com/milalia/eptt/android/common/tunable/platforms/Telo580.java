/*
 * Sets base-class tunables for a purpose-built device with an emergency button, a small keypad
 * screen and no earpiece. It uses music-stream playback, two silent frames between beep and
 * record, and communication audio mode.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Telo580 extends PlatformTunables {

    public Telo580() {
        Debugger.e("PT", "Telo580 Tunables");

        minPlayoutBufferBeep = 0;

        audioStream = AudioManager.STREAM_MUSIC;

        silenceFramesBetweenBeepAndRecord = 2;

        micSource = 7; // voice_communication audio source

        hasEarpiece = false;

        recentsMax = 50;

        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;

        hasSmallScreenWithKeypad = true;

        audioModeAlwaysInCommunication = true;

        playerAlwaysRunning = false;

        playerMaxNumSilentFrames = 4;
    }

    /**
     * One signature string; the near-identical P class carries its own.
     */
    public static String[] getSignature() {
        return new String[]{"alps.telo_te580"};
    }
}
