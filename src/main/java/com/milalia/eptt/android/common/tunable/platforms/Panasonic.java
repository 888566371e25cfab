/*
 * Tunables for any "panasonic" signature: an underflow frame count of 4, an in-call audio mode
 * change and the VOICE_COMMUNICATION mic source, with other values inherited.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.media.MediaRecorder;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Panasonic extends PlatformTunables {
    public Panasonic() {
        Debugger.e("PT", "Panasonic Tunables");
        underflowFrameCount = 4;
        changeInCallAudioMode = true;
        micSource = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
    }

    public static String[] getSignature() {
        return new String[]{"panasonic"};
    }
}
