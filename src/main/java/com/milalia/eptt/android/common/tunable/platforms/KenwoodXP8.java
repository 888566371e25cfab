/*
 * Sonim-based tunables for "britetia.kwsa80k", with the same assignments as KenwoodXP5S.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.milalia.eptt.jcommon.Debugger;

public class KenwoodXP8 extends Sonim {

    public KenwoodXP8() {
        Debugger.e("PT", "KenwoodXP8 Tunables");
        // Sonim's constructor, which runs first, already sets minPlayoutBufferBeep and micSource
        // to these values; the stream, two silence frames, earpiece and emergency flags are this
        // model's own.
        minPlayoutBufferBeep = 0;
        audioStream = AudioManager.STREAM_MUSIC;
        silenceFramesBetweenBeepAndRecord = 2;
        micSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        hasEarpiece = false;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[] { "britetia.kwsa80k" };
    }
}
