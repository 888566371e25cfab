/*
 * Device tunables that keep every inherited setting and add only the headless flag.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class TalkpodN50A extends Talkpod4G {
    public TalkpodN50A() {
        Debugger.i("PT", "Talkpod N50A Tunables");

        isHeadless = true;
    }

    /**
     * Single-entry signature list for this device.
     */
    public static String[] getSignature() {
        return new String[]{"alps.n50a"};
    }
}
