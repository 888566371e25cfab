/*
 * Tunables for the "google.pixel 4a" signature, whose only change to the PlatformTunables values
 * is zero silence frames between beep and record.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class GooglePixel4a extends PlatformTunables {
    public GooglePixel4a() {
        Debugger.e("PT", "Google Pixel 4a Tunables");

        silenceFramesBetweenBeepAndRecord = 0;
    }

    public static String[] getSignature() {
        return new String[] { "google.pixel 4a" };
    }
}
