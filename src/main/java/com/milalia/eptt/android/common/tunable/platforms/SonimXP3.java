/*
 * Sonim tunables for "britetia.xp3800": recents capped at 50, a small screen with keypad and no
 * touch screen, plus hasEndKey and hasSecureFileApi, both declared in Sonim.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.jcommon.Debugger;

public class SonimXP3 extends Sonim {

    public SonimXP3() {
        Debugger.e("PT", "SonimXP3 Tunables");
        recentsMax = 50;
        hasSmallScreenWithKeypad = true;
        hasTouchScreen = false;

        hasEndKey = true;
        hasSecureFileApi = true;
    }

    public static String[] getSignature() {
        return new String[] { "britetia.xp3800" };
    }
}
