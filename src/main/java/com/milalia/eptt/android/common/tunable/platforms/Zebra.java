/*
 * Shared parent for two subclasses: two silent frames after the beep and before recording, and no
 * end-of-call silence.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class Zebra extends PlatformTunables {
    public Zebra() {
        Debugger.e("PT", "Zebra Tunables");

        postBeepSilenceFrames = 2;
        silenceFramesBetweenBeepAndRecord = 2;

        doVoiceCallEndSilence = false;
    }

    public static String[] getSignature() {
        // Two undotted strings, broader than the subclass entries.
        return new String[]{"motorola solutions", "zebra technologies"};
    }
}
