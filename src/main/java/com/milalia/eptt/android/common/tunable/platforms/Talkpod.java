/*
 * Abstract Talkpod base whose constructor runs before each subclass's: it clears the earpiece
 * flag, caps recents at 50 and sets the absolute volume, LED and purpose-built PTT flags.
 */
package com.milalia.eptt.android.common.tunable.platforms;

import com.milalia.eptt.android.common.tunable.PlatformTunables;

/**
 * Abstract Class to Cover Alps Electronics Tunables
 */
public abstract class Talkpod extends PlatformTunables {
    public Talkpod() {
        hasEarpiece = false;
        hasAbsoluteVolumeControl = true;
        recentsMax = 50;
        isPurposeBuiltPttDevice = true;
        hasLed = true;
    }
}
