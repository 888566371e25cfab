/*
 * Tunables for the "bluebird.rp350" signature: the PlatformTunables values, with the recents limit
 * set to 50 and the rocker switch flag turned on.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.jcommon.Debugger;

public class BluebirdRP350 extends PlatformTunables {

    public BluebirdRP350() {
        Debugger.e("PT", "Bluebird RP350 Tunables");
        recentsMax = 50;
        hasRockerSwitch = true;
    }

    public static String[] getSignature() {
        return new String[]{ "bluebird.rp350" };
    }
}
