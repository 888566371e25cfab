/*
 * Sonim tunables for "britetia.xp5800": a keypad without a touch screen, an emergency button, both
 * Sonim flags and two silence frames between beep and record.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import android.os.Build;

import com.milalia.eptt.jcommon.Debugger;

public class SonimXP5S extends Sonim {

    public SonimXP5S() {
        Debugger.e("PT", "SonimXP5S Tunables");

        hasDedicatedEmergencyButton = true;
        hasSmallScreenWithKeypad = true;
        hasTouchScreen = false;

        hasEndKey = true;
        hasSecureFileApi = true;
        silenceFramesBetweenBeepAndRecord = 2;
    }

    public static String[] getSignature() {
        return new String[] { "britetia.xp5800" };
    }

    /**
     * A static check that needs no instance: it returns true only when Build.PRODUCT equals
     * "vzw_xp5800", ignoring case, and a null PRODUCT gives false.
     */
    public static boolean isVerizon() {
        return "vzw_xp5800".equalsIgnoreCase(Build.PRODUCT);
    }
}
