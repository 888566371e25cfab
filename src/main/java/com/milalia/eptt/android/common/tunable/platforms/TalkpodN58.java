/*
 * Device tunables that change no inherited field; the constructor only logs.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class TalkpodN58 extends Talkpod {
    public TalkpodN58() {
        Debugger.i("PT", "Talkpod N50 Tunables");

    }

    /**
     * Single-entry signature list.
     */
    public static String[] getSignature() {
        return new String[]{"alps.n58a.19"};
    }
}
