package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.milalia.eptt.jcommon.Debugger;

/**
 * Kenwood XP5S is built on Sonim hardware, so it inherits the Sonim defaults and is matched by a
 * britetia signature.
 */
public class KenwoodXP5S extends Sonim {

    public KenwoodXP5S() {
        Debugger.e("PT", "KenwoodXP5S Tunables");
        minPlayoutBufferBeep = 0;
        audioStream = AudioManager.STREAM_MUSIC;
        // Two silence frames separate the beep from the start of recording.
        silenceFramesBetweenBeepAndRecord = 2;
        micSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        hasEarpiece = false;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[] { "britetia.kwsa50k" };
    }
}
