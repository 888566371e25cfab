/*
 * Talkpod tunables for "alps.n50a.19" that add an emergency button and the hasNoWayToStartApp and
 * isHeadless flags to the Talkpod base settings.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class TalkpodN50 extends Talkpod {

    public TalkpodN50() {
        Debugger.i("PT", "Talkpod N50 Tunables");
        hasDedicatedEmergencyButton = true;
        hasNoWayToStartApp = true;
        isHeadless = true;
    }

    public static String[] getSignature() {
        return new String[] { "alps.n50a.19" };
    }
}
