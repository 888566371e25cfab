/*
 * Device tunables that keep the parent's settings and add the dedicated emergency button flag.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class TalkpodN59 extends Talkpod4G {
    public TalkpodN59() {
        Debugger.i("PT", "Talkpod N59 Tunables");

        hasDedicatedEmergencyButton = true;
    }

    /**
     * Single-entry signature list.
     */
    public static String[] getSignature() {
        return new String[]{"alps.n59a"};
    }
}
