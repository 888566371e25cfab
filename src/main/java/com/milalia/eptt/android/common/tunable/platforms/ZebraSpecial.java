/*
 * Overrides the parent after its constructor has run. Post-beep silence drops from 2 to 0,
 * beep-to-record silence rises from 2 to 4, and end-of-call silence is turned back on. It also
 * switches in-call audio mode, sets the underflow count to 4, mic source 7, no encrypted database
 * and a recents cap of 50.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class ZebraSpecial extends Zebra {

    public ZebraSpecial() {
        Debugger.e("PT", "ZebraSpecial Tunables");

        changeInCallAudioMode = true;

        underflowFrameCount = 4;

        micSource = 7;

        useEncryptedDb = false;
        recentsMax = 50;

        postBeepSilenceFrames = 0;
        silenceFramesBetweenBeepAndRecord = 4;

        doVoiceCallEndSilence = true;
    }

    /**
     * Each model appears twice, once under each of the parent's two prefixes.
     */
    public static String[] getSignature() {
        return new String[]{"motorola solutions.mc40n0",
                "zebra technologies.mc40n0",
                "motorola solutions.mc67",
                "zebra technologies.mc67",
                "motorola solutions.tc55",
                "zebra technologies.tc55",
                "motorola solutions.tc700h",
                "zebra technologies.tc700h",
                "motorola solutions.tc75",
                "zebra technologies.tc75",
                "motorola solutions.tc8000",
                "zebra technologies.tc8000",
                "motorola solutions.wt6000",
                "zebra technologies.wt6000",
                "motorola solutions.et5x",
                "zebra technologies.et5x"};
    }
}
