/*
 * Motorola tunables for "motorola solutions.lex l10": an in-call audio mode change, 16 post-beep
 * and 12 beep-to-record silence frames, and the VOICE_CALL mic source.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.MediaRecorder;

import com.milalia.eptt.jcommon.Debugger;

// Motorola Solutions LEX L10
public class MotorolaLex10 extends Motorola {
    public MotorolaLex10() {
        Debugger.e("PT", "MotorolaLex10 Tunables");
        changeInCallAudioMode = true;
        postBeepSilenceFrames = 16;
        silenceFramesBetweenBeepAndRecord = 12;
        micSource = MediaRecorder.AudioSource.VOICE_CALL;
    }

    public static String[] getSignature() {
        return new String[]{"motorola solutions.lex l10"};
    }
}
