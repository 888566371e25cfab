/*
 * Uses the same audio settings as the non-P class beside it: zero beep buffer, music stream, two
 * silent frames, mic source 7 and a recents cap of 50. It leaves earpiece, keypad,
 * communication-mode and player fields at their base values.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.AudioManager;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Telo580P extends PlatformTunables {

    public Telo580P() {
        Debugger.e("PT", "Telo580P Tunables");

        minPlayoutBufferBeep = 0;

        audioStream = AudioManager.STREAM_MUSIC;

        silenceFramesBetweenBeepAndRecord = 2;

        micSource = 7; // voice_communication audio source

        recentsMax = 50;

        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[]{"alps.telo_te580p"};
    }
}
