/*
 * Talkpod tunables for "alps.n58a": STREAM_MUSIC output, the VOICE_COMMUNICATION mic source, zero
 * minPlayoutBufferBeep, acquireAudioFocusOnForeground set and two silence frames between beep and
 * record.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;
import android.media.MediaRecorder;

import com.milalia.eptt.jcommon.Debugger;

public class Talkpod4G extends Talkpod {
    public Talkpod4G() {
        Debugger.i("PT", "Talkpod 4G Tunables");

        audioStream = AudioManager.STREAM_MUSIC;
        micSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
        minPlayoutBufferBeep = 0;
        acquireAudioFocusOnForeground = true;

        silenceFramesBetweenBeepAndRecord = 2;
    }

    public static String[] getSignature() {
        return new String[] { "alps.n58a"};
    }
}
