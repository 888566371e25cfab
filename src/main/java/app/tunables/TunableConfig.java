/*
 * Reads the platform tunables once, at construction, and derives device-specific values from them.
 * These are whether the device is a Talkpod, a message paging range, and whether a dedicated
 * emergency button exists.
 */
package app.tunables;

import app.chat.MessPagingConfig;

import com.milalia.eptt.android.common.tunable.PlatformTunables;
import com.milalia.eptt.android.common.tunable.PlatformTunablesHelper;
import com.milalia.eptt.android.common.tunable.platforms.SamsungTabE;
import com.milalia.eptt.android.common.tunable.platforms.Talkpod;

public final class TunableConfig {
    public final PlatformTunables tunables;
    public final boolean isTalkpod;
    public final MessPagingConfig range;
    public final boolean hasDedicatedEmergencyButton;

    public TunableConfig() {
        tunables = PlatformTunablesHelper.tunables();
        isTalkpod = tunables instanceof Talkpod;
        // Samsung Tab E gets 40 and 120; every other platform gets 50 and 150.
        range = tunables instanceof SamsungTabE ? new MessPagingConfig(40, 120) : new MessPagingConfig(50, 150);
        hasDedicatedEmergencyButton = tunables.hasDedicatedEmergencyButton;
    }
}
