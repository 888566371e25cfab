/*
 * Sets base-class tunables for a purpose-built device: the narrowband vocoder always, no encrypted
 * database or local encryption, no silence between beep and record, and in-call audio mode
 * switching.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class ThalesLink extends PlatformTunables {

    public ThalesLink() {
        Debugger.e("PT", "ThalesLINK Tunables");

        micSource = 7; // voice_communication audio source
        // 0 equals AudioManager.STREAM_VOICE_CALL, unlike the music stream most sibling classes
        // choose.
        audioStream = 0;
        changeInCallAudioMode = true;
        recentsMax = 50;

        alwaysUseNarrowbandVocoder = true;

        useEncryptedDb = false;
        silenceFramesBetweenBeepAndRecord = 0;

        disableLocalEncryption = true;

        isPurposeBuiltPttDevice = true;
        hasDedicatedEmergencyButton = true;
    }

    public static String[] getSignature() {
        return new String[]{"freescale.surelink"};
    }
}
